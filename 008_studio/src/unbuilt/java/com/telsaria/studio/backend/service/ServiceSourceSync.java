/*
 * Keeps service source files in the global and core modules in step with service descriptors. It
 * builds new descriptors from templates. On bus events it rewrites, moves or deletes the interface
 * file in the global module and the bean file in the core module, and removes deleted services
 * from the module configs. Bean classes are found by walking the core source tree with
 * BeanClassFinder. Changes to .java or .groovy files are passed to the project's app lock as
 * ServiceFileChangeTask runs.
 */
package com.telsaria.studio.backend.service;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.SourceEditUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IgnoredSender;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.FieldNotification;
import com.telsaria.studio.common.events.FieldRequest;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDef;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSourceSync {

    protected Project project;
    protected RemoteProxyRegistry proxyRegistry;
    protected ServiceSourceGenerator generator;
    protected ProjectEventBus eventBus;
    protected ManagedFileOperations sourceWriter;
    protected TemplateEngine templateEngine;
    
    protected GlobalModule globalModule;
    protected CoreModule coreModule;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public ServiceSourceSync(Project project, ProjectEventBus eventBus, RemoteProxyRegistry proxyRegistry,
                             ServiceSourceGenerator generator, ManagedFileOperations sourceWriter, 
                             TemplateEngine templateEngine) {
        this.project = project;
        this.eventBus = eventBus;
        this.proxyRegistry = proxyRegistry;
        this.generator = generator;
        this.sourceWriter = sourceWriter;
        this.templateEngine = templateEngine;

        // Both modules are looked up once; the handlers below resolve every interface path against
        // globalModule and every bean path against coreModule.
        globalModule = project.getModule(GlobalModule.class);
        coreModule = project.getModule(CoreModule.class);

        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public ServiceDescriptor createService(String pack, SourceLanguage type) {
        // With no package given, the service goes under the root package plus .service; a root of
        // a.b gives a.b.service.
        if (Strings.isNullOrEmpty(pack)) {
            pack = project.getRootPackage() + ".service";
        }

        ServiceDescriptor service = new ServiceDescriptor();
        service.setInterfaceClassName(TypeName.of(pack, defaultClassName()));
        service.setName(defaultBeanName());

        Map<String, Object> params = new HashMap<>();
        params.put("copyright", templateEngine.expand(project.getCopyright(), pack, project.getName()));
        params.put("classComment", templateEngine.expand(project.getClassComment(), pack, project.getName()));

        String ext = type.getExt();

        // Template names end with the language extension, so each language renders its own
        // template variant.
        service.setInterfaceSource(templateEngine.render("/serviced/newServiceInterface" + ext, params));
        service.setLanguage(project.getDefaultSourceType());
        service.setBeanSource(templateEngine.render("/serviced/newServiceBean" + ext, params));
        service.setLanguage(type);
        // The REST definition is named after the bean name, not the class.
        service.setRestService(new ServiceDef(service.getName()));
        return service;
    }

    /**
     * Unlike createService, this uses pack as given with no default and leaves the bean name
     * unchanged.
     */
    public void resetService(ServiceDescriptor service, String pack, SourceLanguage type) {
        Map<String, Object> params = new HashMap<>();

        params.put("copyright", templateEngine.expand(project.getCopyright(), pack, project.getName()));
        params.put("classComment", templateEngine.expand(project.getClassComment(), pack, project.getName()));

        String ext = type.getExt();

        service.setInterfaceSource(templateEngine.render("/serviced/newServiceInterface" + ext, params));

        service.setBeanSource(templateEngine.render("/serviced/newServiceBean" + ext, params));
        // As in createService, the class name carries the package that also feeds the
        // template text.
        service.setInterfaceClassName(TypeName.of(pack, defaultClassName()));
        service.setLanguage(type);
    }

    private String defaultBeanName() {
        // A namespace of ab gives ab_NewService.
        return project.getNamespace() + "_NewService";
    }

    private String defaultClassName() {
        return "NewService";
    }

    /**
     * Treats the notified service as removed: it drops the service from each module's proxy
     * config, then deletes its interface and bean source files. Failures of any kind are posted as
     * ErrorNotification.
     */
    @Subscribe
    public void onServiceUpdated(FieldNotification event) {
        try {
            ServiceDescriptor service = event.getItem();

            updateModuleConfig(project.findModule(WebModule.class), service);
            updateModuleConfig(project.findModule(DesktopModule.class), service);
            updateModuleConfig(project.findModule(PortalModule.class), service);

            // A bean class that is not yet known is looked up first so that its file can be
            // deleted too; if none is found, only the interface file is deleted.
            if (service.getBeanClassName() == null) {
                assignBeanClasses(Sets.newHashSet(service));
            }

            Path fileToDelete = globalModule.resolvePath(service.getInterfaceClassName().getSourcePath(), service.getLanguage().getExt());
            sourceWriter.deleteFile(fileToDelete);

            if (service.getBeanClassName() != null) {
                fileToDelete = coreModule.resolvePath(service.getBeanClassName().getSourcePath(), service.getLanguage().getExt());
                sourceWriter.deleteFile(fileToDelete);
            }
        } catch (Throwable e) {
            eventBus.post(new ErrorNotification(this, e));
        }
    }

    private void updateModuleConfig(@Nullable AppModule module, ServiceDescriptor service) {
        if (module != null) {
            SourceFile config = module.getServiceConfig();
            if (config != null) {
                proxyRegistry.removeService(service, module, config.getXml());
            }
        }
    }

    @Subscribe
    public void onConfigChanged(FieldRequest event) {
        // Changes from an IgnoredSender are dropped.
        if (event.getSender() instanceof IgnoredSender) {
            return;
        }
        ServiceDescriptor service = event.getItem();
        ChangeSet changeSet = event.getChanges();

        // Interface part: regenerates the source, writes it to the path for the current class and
        // language, and deletes the old file when either of them changed; each previous value
        // falls back to the current one. Switching from Java to Groovy with the same class writes
        // the file with the Groovy extension and deletes the one with the Java extension.
        if (changeSet.hasChange("interfaceClassName") || changeSet.hasChange("interfaceSource") || changeSet.hasChange("language")) {
            generator.updateInterfaceSource(service);
            Path file = globalModule.resolvePath(service.getInterfaceClassName().getSourcePath(), service.getLanguage().getExt());
            sourceWriter.writeFile(file, service.getInterfaceSource());

            TypeName prevType = changeSet.hasChange("interfaceClassName") ?
                    (TypeName) changeSet.getPrevious("interfaceClassName") : service.getInterfaceClassName();
            SourceLanguage prevLang = changeSet.hasChange("language") ?
                    (SourceLanguage) changeSet.getPrevious("language") : service.getLanguage();
            if (changeSet.hasChange("interfaceClassName") || changeSet.hasChange("language")) {
                Path prevFile = globalModule.resolvePath(prevType.getSourcePath(), prevLang.getExt());
                sourceWriter.deleteFile(prevFile);
            }
        }

        try {
            // Pauses half a second between the interface update and the bean update.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the finally block still runs the bean update.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while pausing before updating bean '" + service.getBeanClassName() + "'");
        } finally {
            // The bean part runs only when a bean class is known and does against coreModule what
            // the interface part does against globalModule. The generator also gets the previous
            // interfaceClassName from the change set.
            if ((changeSet.hasChange("beanClassName") || changeSet.hasChange("beanSource") || changeSet.hasChange("language")) && service.getBeanClassName() != null) {
                generator.updateBeanSource(service, (TypeName) changeSet.getPrevious("interfaceClassName"));
                Path file = coreModule.resolvePath(service.getBeanClassName().getSourcePath(), service.getLanguage().getExt());
                sourceWriter.writeFile(file, service.getBeanSource());

                TypeName prevType = changeSet.hasChange("beanClassName") ?
                        (TypeName) changeSet.getPrevious("beanClassName") : service.getBeanClassName();
                SourceLanguage prevLang = changeSet.hasChange("language") ?
                        (SourceLanguage) changeSet.getPrevious("language") : service.getLanguage();
                if (changeSet.hasChange("beanClassName") || changeSet.hasChange("language")) {
                    Path prevFile = coreModule.resolvePath(prevType.getSourcePath(), prevLang.getExt());
                    sourceWriter.deleteFile(prevFile);
                }
            }
        }
    }

    /**
     * Reads the interface source from the global module, takes the language from the file path,
     * then looks up the bean class and its source.
     */
    public void loadSource(ServiceDescriptor service) {
        Path path = globalModule.resolvePath(service.getInterfaceClassName().getSourcePath(), service.getLanguage().getExt());
        String txt = FileUtils2.readFile(path);
        service.setInterfaceSource(txt);
        service.setLanguage(SourceEditUtils.detectLanguage(path));
        assignBeanClasses(Sets.newHashSet(service));
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        Path eventFile = event.getPath();
        // Only Java and Groovy sources are handled.
        if (!SourceEditUtils.endsWithAny(eventFile, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt())) {
            return;
        }
        project.getAppLock().execute(
                new ServiceFileChangeTask(this, eventFile, event)
        );
    }

    @Nullable
    ServiceDescriptor findService(Path eventFile) {
        AppModule module = project.getModule(GlobalModule.class);
        for (ServiceDescriptor service : project.getServices()) {
            Path serviceFile = module.resolveSrcPath(
                    service.getInterfaceClassName().getSourceFile(service.getLanguage().getExt())
            );
            if (eventFile.equals(serviceFile)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Walks the whole core source tree once for all the given services, and an IOException from
     * the walk is rethrown unchecked. Services with no implementing class are left unchanged; for
     * each match, the bean source is read from the core module's copy of that class.
     */
    public void assignBeanClasses(Collection<ServiceDescriptor> newServices) {
        BeanClassFinder finder = new BeanClassFinder(this, newServices);
        try {
            Files.walkFileTree(project.getModule(CoreModule.class).getSrcPath(), finder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<ServiceDescriptor, TypeName> entry : finder.getMatches().entrySet()) {
            TypeName beanClass = entry.getValue();
            ServiceDescriptor service = entry.getKey();
            service.setBeanClassName(beanClass);
            String txt = FileUtils2.readFile(coreModule.findSourceFile(beanClass.getSourcePath()).getFile());
            service.setBeanSource(txt);
        }
    }
}
