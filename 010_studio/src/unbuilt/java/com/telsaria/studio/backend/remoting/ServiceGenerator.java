/*
 * Keeps service interface and bean source files in step with the service definitions in the
 * project model. It reacts to event-hub messages: a ModelNodeEvent strips the definition from
 * module service configs and deletes its source files, a changed definition rewrites its interface
 * and bean files and moves them on a rename or language change, and an edited interface file is
 * read back into the model. New definitions get sources rendered from templates. Implementing bean
 * classes are located by scanning the core module with ServiceBeanFinder. Bean files are touched
 * only when the project is core.
 */
package com.telsaria.studio.backend.remoting;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ElementStateEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ModelNodeEvent;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlResource;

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

public class ServiceGenerator {
    protected Project project;
    protected RemoteProxyXmlEditor serviceHelper;
    protected ServiceSourceEditor serviceFileWriter;
    protected EventHub eventBus;
    protected ProjectFileService configFileStore;
    protected TemplateProcessor templateEngine;

    /**
     * interfaceDirResolver resolves interface source paths in the global module; beanDirResolver
     * resolves bean paths in the core module, is looked up with findModule like the optional
     * modules, and is looked up again by onProjectChanged.
     */
    protected GlobalModule interfaceDirResolver;
    protected CoreModule beanDirResolver;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ServiceGenerator(Project project, EventHub eventBus, RemoteProxyXmlEditor serviceHelper, ServiceSourceEditor serviceFileWriter, ProjectFileService configFileStore, TemplateProcessor templateEngine) {
        this.project = project;
        this.eventBus = eventBus;
        this.serviceHelper = serviceHelper;
        this.serviceFileWriter = serviceFileWriter;
        this.configFileStore = configFileStore;
        this.templateEngine = templateEngine;

        interfaceDirResolver = project.getModule(GlobalModule.class);
        beanDirResolver = project.findModule(CoreModule.class);
        // Registration routes events to the @Subscribe methods below; destroy undoes it.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Builds a definition without touching files. A null or empty packageName falls back to the
     * root package plus ".service": root com.acme gives interface com.acme.service.NewService, and
     * namespace demo gives bean name demo_NewService.
     */
    public BeanDefinition createNewService(String packageName, Language language) {
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = project.getRootPackage() + ".service";
        }
        BeanDefinition newDefinition = new BeanDefinition();
        newDefinition.setInterfaceClassName(ClassNames.of(packageName, defaultInterfaceName()));
        newDefinition.setName(defaultBeanName());

        // init copyright comment
        Map<String, Object> model = new HashMap<>();
        model.put("copyright", templateEngine.renderOrKeep(project.getCopyright(), packageName, project.getName()));
        model.put("classComment", templateEngine.renderOrKeep(project.getClassComment(), packageName, project.getName()));
        String ext = language.getExt();
        // The template resource is chosen by the language extension, so Java and Groovy each have
        // their own interface and bean templates.
        newDefinition.setInterfaceSource(templateEngine.renderResource("/serviced/newServiceInterface" + ext, model));
        newDefinition.setBeanSource(templateEngine.renderResource("/serviced/newServiceBean" + ext, model));
        newDefinition.setLanguage(language);
        newDefinition.setBeanLanguage(language);

        // The REST service takes the bean name, so it carries the default name set above.
        newDefinition.setRestService(new RestService(newDefinition.getName()));

        return newDefinition;
    }

    /**
     * Unlike createNewService, this sets no bean name and no REST service. As there, the interface
     * name is "NewService" in packageName, which also feeds the templates.
     */
    public void fillNewService(BeanDefinition newDefinition, String packageName, Language language) {
        // Unlike createNewService, packageName is used as given, with no fallback for null or
        // empty.
        Map<String, Object> model = new HashMap<>();
        model.put("copyright", templateEngine.renderOrKeep(project.getCopyright(), packageName, project.getName()));
        model.put("classComment", templateEngine.renderOrKeep(project.getClassComment(), packageName, project.getName()));
        String ext = language.getExt();
        newDefinition.setInterfaceSource(templateEngine.renderResource("/serviced/newServiceInterface" + ext, model));
        newDefinition.setBeanSource(templateEngine.renderResource("/serviced/newServiceBean" + ext, model));

        newDefinition.setInterfaceClassName(ClassNames.of(packageName, defaultInterfaceName()));
        newDefinition.setLanguage(language);
        newDefinition.setBeanLanguage(language);
    }

    private String defaultBeanName() {
        return project.getNamespace() + "_NewService";
    }

    private String defaultInterfaceName() {
        return "NewService";
    }

    @Subscribe
    public void onServiceAdded(ModelNodeEvent event) {
        try {
            BeanDefinition bean = event.getElement();

            writeBeanConfig(project.findModule(WebModule.class), bean);
            writeBeanConfig(project.findModule(DesktopModule.class), bean);
            writeBeanConfig(project.findModule(PortalModule.class), bean);

            // With no bean class known yet, a core-module scan may find one so that the bean file
            // can also be deleted below.
            if (bean.getBeanClassName() == null) {
                findServiceBeans(Sets.newHashSet(bean));
            }

            configFileStore.deleteFile(interfaceDirResolver.resolveSourcePath(
                    bean.getInterfaceClassName().getFullName(), bean.getLanguage().getExt()));

            // Bean files live in the core module, so they are deleted only in a core project and
            // only once a bean class is known.
            if (project.isCore() && bean.getBeanClassName() != null) {
                configFileStore.deleteFile(beanDirResolver.resolveSourcePath(
                        bean.getBeanClassName().getFullName(), bean.getBeanLanguage().getExt()));
            }
        } catch (Throwable e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    private void writeBeanConfig(@Nullable AbstractModule module, BeanDefinition bean) {
        // Modules absent from the project and modules without a service config are skipped.
        if (module == null) {
            return;
        }
        XmlResource config = module.getServiceConfig();
        if (config != null) {
            serviceHelper.removeService(bean, module, config.getXml());
        }
    }

    @Subscribe
    public void onServiceChanged(ElementStateEvent event) {
        // Events from a ListenerSource and those this generator fires itself in onFileChanged are
        // ignored, so an interface file that was just reloaded is not written straight back.
        if(event.getSource() instanceof ListenerSource || event.getSource() == this) {
            return;
        }
        BeanDefinition bean = event.getElement();
        ChangeTracker changes = event.getChanges();
        // Interface part: regenerated and saved whenever its class name, source or language
        // changed.
        if (changes.hasChange("interfaceClassName") || changes.hasChange("interfaceSource") || changes.hasChange("language")) {
            serviceFileWriter.updateInterfaceSource(bean);
            Path sourcePath = interfaceDirResolver.resolveSourcePath(bean.getInterfaceClassName().getFullName(), bean.getLanguage().getExt());
            configFileStore.writeFile(sourcePath, bean.getInterfaceSource());

            // Previous name and language fall back to the current ones, so the old file is deleted
            // only when its location changes; renaming com.a.Foo to com.a.Bar writes Bar's file
            // and then deletes Foo's.
            ClassNames oldClassName = changes.hasChange("interfaceClassName") ? (ClassNames)changes.getPrevious("interfaceClassName") : bean.getInterfaceClassName();
            Language oldLanguage = changes.hasChange("language") ? (Language) changes.getPrevious("language") : bean.getLanguage();
            boolean refactoring = changes.hasChange("interfaceClassName") || changes.hasChange("language");
            if (refactoring) {
                Path oldPath = interfaceDirResolver.resolveSourcePath(oldClassName.getFullName(), oldLanguage.getExt());
                configFileStore.deleteFile(oldPath);
            }
        }

        // The bean part sits in finally, so it runs even when the pause is interrupted; an
        // interruption is logged and the interrupt status restored.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while pausing before updating bean '" + bean.getBeanClassName() + "'");
        } finally {
            // Bean part: only in a core project with a known bean class, and only when the bean
            // class, source or language changed; updateBeanSource also receives the previous
            // interface class name.
            if (project.isCore() && (changes.hasChange("beanClassName") || changes.hasChange("beanSource") || changes.hasChange("language")) && bean.getBeanClassName() != null) {
                serviceFileWriter.updateBeanSource(bean, (ClassNames)changes.getPrevious("interfaceClassName"));
                Path sourcePath = beanDirResolver.resolveSourcePath(bean.getBeanClassName().getFullName(), bean.getBeanLanguage().getExt());
                configFileStore.writeFile(sourcePath, bean.getBeanSource());

                // Same fallback as for the interface: the old bean file is deleted only on a bean
                // rename or a language change.
                ClassNames oldClassName = changes.hasChange("beanClassName") ? (ClassNames)changes.getPrevious("beanClassName") : bean.getBeanClassName();
                Language oldLanguage = changes.hasChange("language") ? (Language) changes.getPrevious("language") : bean.getLanguage();
                boolean refactoring = changes.hasChange("beanClassName") || changes.hasChange("language");
                if (refactoring) {
                    Path oldPath = beanDirResolver.resolveSourcePath(oldClassName.getFullName(), oldLanguage.getExt());
                    configFileStore.deleteFile(oldPath);
                }
            }
        }
    }

    public void loadServiceSources(BeanDefinition service) {
        // Reads the interface file at the path given by the current class name and language, sets
        // the language from that file's extension, then looks up the implementing bean, which
        // happens only in a core project.
        Path interfacePath = interfaceDirResolver.resolveSourcePath(service.getInterfaceClassName().getFullName(), service.getLanguage().getExt());
        service.setInterfaceSource(FileUtils2.readFile(interfacePath));
        service.setLanguage(AstUtils.languageOf(interfacePath));
        findServiceBeans(Sets.newHashSet(service));
    }

    @Subscribe
    public void onFileChanged(final FileChangeEvent event) {
        final Path path = event.getPath();
        if (!AstUtils.endsWithAny(path, Language.JAVA.getExt(), Language.GROOVY.getExt())) {
            return;
        }
        project.getAppLock().execute(new Runnable() {
            public void run() {
                BeanDefinition bean = findServiceByPath(path);
                // ignore deletes of Java classes
                if (bean != null && event.getType() != FileChangeEvent.Type.DELETE) {
                    ElementStateEvent elementStateEvent = new ElementStateEvent(bean, ServiceGenerator.this);
                    bean.setInterfaceSource(FileUtils2.readFile(interfaceDirResolver.resolveSourcePath(bean.getInterfaceClassName().getFullName(), bean.getLanguage().getExt())));
                    serviceFileWriter.fillRestMethods(bean);
                    elementStateEvent.fire(eventBus);
                }
            }
        });
    }

    @Nullable
    private BeanDefinition findServiceByPath(Path path) {
        AbstractModule module = project.getModule(GlobalModule.class);
        for (BeanDefinition service : project.getServices()) {
            Path expectedPath = module.resolveSrcPath(
                    service.getInterfaceClassName().getFilePath(service.getLanguage().getExt()));
            if (path.equals(expectedPath)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Does nothing outside a core project. One walk of the core sources serves all given services;
     * each match then sets the bean class and reads bean source and language from the file the
     * core module reports for that class. An IOException from the walk is rethrown unchecked.
     */
    public void findServiceBeans(Collection<BeanDefinition> services) {
        if (!project.isCore()) {
            return;
        }

        ServiceBeanFinder finder = new ServiceBeanFinder(this, services);
        try {
            Files.walkFileTree(project.getModule(CoreModule.class).getSrcPath(), finder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<BeanDefinition, ClassNames> entry : finder.getMatches().entrySet()) {
            ClassNames beanClass = entry.getValue();
            BeanDefinition beanDef = entry.getKey();
            beanDef.setBeanClassName(beanClass);
            Path path = beanDirResolver.getSourceFile(beanClass.getFullName()).getPath();
            beanDef.setBeanSource(FileUtils2.readFile(path));
            beanDef.setBeanLanguage(AstUtils.languageOf(path));
        }
    }

    @Subscribe
    public void onProjectChanged(ModelEntityEvent event) {
        // A change of the project's core flag can add or remove the core module, so the cached
        // bean resolver is looked up again.
        if (event.getChanges().hasChange("core")) {
            beanDirResolver = project.findModule(CoreModule.class);
        }
    }
}
