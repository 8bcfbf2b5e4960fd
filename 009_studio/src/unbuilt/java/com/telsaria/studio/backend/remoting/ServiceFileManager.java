/*
 * Keeps service interface and bean source files on disk in step with ServiceDescriptor models,
 * through handlers registered on errorBus in the constructor and removed in destroy. Model edits
 * go through ServiceSourceUpdater into files written by sourceWriter, while disk edits come back
 * through ServiceFileChangeTask. Bean classes are found by walking the source root with
 * BeanClassFinder. newService and fillNewService build starting sources from templates.
 */
package com.telsaria.studio.backend.remoting;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FtsConfigFileStorage;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.util.LanguageDetector;
import com.telsaria.studio.common.ChangeSource;
import com.telsaria.studio.common.ClassRef;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ListenerLoadFailedEvent;
import com.telsaria.studio.common.event.PropertyChange;
import com.telsaria.studio.common.event.ServiceChangeEvent;
import com.telsaria.studio.common.event.ServiceLifecycleEvent;
import com.telsaria.studio.common.model.CoreServiceTarget;
import com.telsaria.studio.common.model.FtsConfigHolder;
import com.telsaria.studio.common.model.InterfacePaths;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalServiceTarget;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebServiceTarget;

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

public class ServiceFileManager {
    protected Project project;
    protected RemoteProxyXmlEditor pathResolver;
    /**
     * Holds the ServiceSourceUpdater that regenerates interface and bean text and fills REST
     * methods.
     */
    protected ServiceSourceUpdater eventBus;
    protected EventBus errorBus;
    protected FtsConfigFileStorage sourceWriter;
    protected TemplateEngine templateEngine;
    protected InterfacePaths interfacePaths;
    protected FtsConfigHolder beanPaths;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public ServiceFileManager(Project project, EventBus errorBus, RemoteProxyXmlEditor pathResolver, ServiceSourceUpdater eventBus, FtsConfigFileStorage sourceWriter, TemplateEngine templateEngine) {
        this.project = project;
        this.errorBus = errorBus;
        this.pathResolver = pathResolver;
        this.eventBus = eventBus;
        this.sourceWriter = sourceWriter;
        this.templateEngine = templateEngine;

        // interfacePaths and beanPaths are taken from the project once, here, and turn a class
        // path plus an extension into a file path.
        interfacePaths = project.getComponent(InterfacePaths.class);
        beanPaths = project.getComponent(FtsConfigHolder.class);

        errorBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        errorBus.unregister(this);
    }

    public ServiceDescriptor newService(String packageName, SourceLanguage language) {
        // A null or empty package falls back to the root package plus .service, e.g. com.acme
        // becomes com.acme.service.
        if (Strings.isNullOrEmpty(packageName))
            packageName = project.getRootPackage() + ".service";

        ServiceDescriptor serviceDescriptor = new ServiceDescriptor();
        serviceDescriptor.setInterfaceClassName(ClassRef.of(packageName, newServiceClassName()));
        // The name is the project namespace followed by _NewService, e.g. demo gives
        // demo_NewService, and the class name is always NewService.
        serviceDescriptor.setName(newServiceName());

        Map<String, String> model = new HashMap<>();
        model.put("copyright", templateEngine.evaluate(project.getCopyright(), packageName, project.getName()));
        model.put("classComment", templateEngine.evaluate(project.getClassComment(), packageName, project.getName()));

        String langExt = language.getExt();
        // The template path is the base name followed directly by the language's extension string,
        // so each language needs its own pair of templates.
        serviceDescriptor.setInterfaceSource(templateEngine.render("/serviced/newServiceInterface" + langExt, model));
        serviceDescriptor.setBeanSource(templateEngine.render("/serviced/newServiceBean" + langExt, model));
        serviceDescriptor.setLanguage(language);
        serviceDescriptor.setBeanLanguage(language);
        serviceDescriptor.setRestService(new RestService(serviceDescriptor.getName()));
        return serviceDescriptor;
    }

    /**
     * Unlike newService, this leaves the name and REST service untouched. As in newService, the
     * interface ClassRef carries packageName, which also feeds the template model.
     */
    public void fillNewService(ServiceDescriptor descr, String packageName, SourceLanguage language) {
        Map<String, String> model = new HashMap<>();
        model.put("copyright", templateEngine.evaluate(project.getCopyright(), packageName, project.getName()));
        model.put("classComment", templateEngine.evaluate(project.getClassComment(), packageName, project.getName()));

        String langExt = language.getExt();
        descr.setInterfaceSource(templateEngine.render("/serviced/newServiceInterface" + langExt, model));
        descr.setBeanSource(templateEngine.render("/serviced/newServiceBean" + langExt, model));
        descr.setInterfaceClassName(ClassRef.of(packageName, newServiceClassName()));
        descr.setLanguage(language);
        descr.setBeanLanguage(language);
    }

    private String newServiceName() {
        return project.getNamespace() + "_NewService";
    }

    private String newServiceClassName() {
        return "NewService";
    }

    @Subscribe
    public void onServiceCreated(ServiceLifecycleEvent event) {
        try {
            ServiceDescriptor service = event.getService();
            writeBeanConfig(project.getModule(WebServiceTarget.class), service);
            writeBeanConfig(project.getModule(CoreServiceTarget.class), service);
            writeBeanConfig(project.getModule(PortalServiceTarget.class), service);

            // The bean class is looked up before any file is deleted, since the lookup scans file
            // contents on disk.
            if (service.getBeanClassName() == null)
                findBeanClasses(Sets.newHashSet(service));
            sourceWriter.delete(interfacePaths.resolve(service.getInterfaceClassName().getPath(), service.getLanguage().getExt()));
            if (service.getBeanClassName() != null)
                sourceWriter.delete(beanPaths.resolve(service.getBeanClassName().getPath(), service.getBeanLanguage().getExt()));
        } catch (Throwable t) {
            errorBus.post(new ListenerLoadFailedEvent(this, t));
        }
    }

    /**
     * Removes the service from the module's config XML through the XML editor. Modules that are
     * absent or have no service config are skipped.
     */
    private void writeBeanConfig(@Nullable Module module, ServiceDescriptor service) {
        if (module == null)
            return;
        ServiceConfig serviceConfig = module.getServiceConfig();
        if (serviceConfig == null)
            return;
        pathResolver.removeService(service, module, serviceConfig.getXml());
    }

    @Subscribe
    public void onServiceFileChanged(ServiceChangeEvent event) {
        // Skipping events from a ChangeSource or from this manager keeps changes that came from
        // disk from being written to disk again.
        if (event.getSource() instanceof ChangeSource || event.getSource() == this)
            return;
        ServiceDescriptor service = event.getService();
        PropertyChange changes = event.getChanges();

        // Interface work runs only when its name, source or language changed. The source is
        // regenerated, then written at the path for the current name and language.
        if (changes.has("interfaceClassName") || changes.has("interfaceSource") || changes.has("language")) {
            eventBus.updateInterfaceSource(service);
            Path path = interfacePaths.resolve(service.getInterfaceClassName().getPath(), service.getLanguage().getExt());
            sourceWriter.write(path, service.getInterfaceSource());

            ClassRef oldRef = changes.has("interfaceClassName") ? (ClassRef) changes.get("interfaceClassName") : service.getInterfaceClassName();
            SourceLanguage oldLanguage = changes.has("language") ? (SourceLanguage) changes.get("language") : service.getLanguage();
            // When the name or language changed, the file at the old location is deleted, e.g.
            // renaming com.acme.FooService to com.acme.BarService writes BarService and removes
            // FooService. Old values come from the change set, and current ones fill in for
            // anything unchanged.
            if (changes.has("interfaceClassName") || changes.has("language")) {
                Path oldPath = interfacePaths.resolve(oldRef.getPath(), oldLanguage.getExt());
                sourceWriter.delete(oldPath);
            }
        }
        try {
            // A half-second pause separates the interface write from the bean update.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while pausing before updating bean '" + service.getBeanClassName() + "'");
        } finally {
            // The bean part sits in finally, so it runs even after an interrupt, and only when a
            // bean class is known.
            if ((changes.has("beanClassName") || changes.has("beanSource") || changes.has("language")) && service.getBeanClassName() != null) {
                // Passes whatever the change set holds under interfaceClassName as the previous
                // interface reference.
                eventBus.updateBeanSource(service, (ClassRef) changes.get("interfaceClassName"));
                Path beanSource = beanPaths.resolve(service.getBeanClassName().getPath(), service.getBeanLanguage().getExt());
                sourceWriter.write(beanSource, service.getBeanSource());

                ClassRef oldRef = changes.has("beanClassName") ? (ClassRef) changes.get("beanClassName") : service.getBeanClassName();
                SourceLanguage oldLanguage = changes.has("language") ? (SourceLanguage) changes.get("language") : service.getLanguage();
                // As with the interface, a renamed bean or a changed language removes the file at
                // the old location.
                if (changes.has("beanClassName") || changes.has("language")) {
                    Path oldPath = beanPaths.resolve(oldRef.getPath(), oldLanguage.getExt());
                    sourceWriter.delete(oldPath);
                }
            }
        }
    }

    public void loadServiceSources(ServiceDescriptor service) {
        // The path is built from the current language, and the language is then reset from what
        // detection makes of that path.
        Path interfacePath = interfacePaths.resolve(service.getInterfaceClassName().getPath(), service.getLanguage().getExt());
        service.setInterfaceSource(FileUtils.read(interfacePath));
        service.setLanguage(LanguageDetector.detect(interfacePath));

        findBeanClasses(Sets.newHashSet(service));
    }

    @Subscribe
    public void onBeanFileEvent(FileChangedEvent event) {
        Path path = event.getPath();
        if (!LanguageDetector.isSourceFile(path, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt()))
            return;

        project.getAppLock().execute(new ServiceFileChangeTask(this, path, event));
    }

    @Nullable
    ServiceDescriptor findServiceByPath(Path path) {
        Module resolver = project.getComponent(InterfacePaths.class);
        for (ServiceDescriptor service : project.getServices()) {
            Path servicePath = resolver.resolvePath(service.getInterfaceClassName().getFileName(service.getLanguage().getExt()));
            if (path.equals(servicePath))
                return service;
        }
        return null;
    }

    /**
     * For each service the walk matched, sets the bean class, reads the bean source and detects
     * its language. Unmatched services keep their bean fields as they were. An IOException during
     * the walk is rethrown unchecked.
     */
    public void findBeanClasses(Collection<ServiceDescriptor> services) {
        BeanClassFinder visitor = new BeanClassFinder(this, services);
        try {
            Files.walkFileTree(project.getComponent(FtsConfigHolder.class).getSrcPath(), visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (Map.Entry<ServiceDescriptor, ClassRef> entry : visitor.getClassesByService().entrySet()) {
            ClassRef classRef = entry.getValue();
            ServiceDescriptor service = entry.getKey();
            service.setBeanClassName(classRef);

            Path beanPath = beanPaths.getBean(classRef.getPath()).getPath();
            service.setBeanSource(FileUtils.read(beanPath));
            service.setBeanLanguage(LanguageDetector.detect(beanPath));
        }
    }
}
