/*
 * Keeps a service's interface and bean source files in step with its descriptor. It creates new
 * descriptors from templates, and writes or deletes source files when bean update and service
 * removal events arrive on the event bus. It hands changed Java or Groovy files to a task run
 * through the project's app lock. It finds each service's bean class by scanning the source root
 * for files that mention the interface. The folders are resolved once in the constructor, and the
 * subscriptions last from construction until destroy unregisters them.
 */
package com.telsaria.studio.backend.remoting;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FileStore;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.visit.SourceLanguages;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IgnoredEvent;
import com.telsaria.studio.common.event.BeanUpdatedEvent;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.PropertyChangeSet;
import com.telsaria.studio.common.event.ServiceRemovedEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.InterfaceFolder;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.SourceRoot;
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

public class ServiceSourceManager {

    protected Project project;
    protected RemoteProxyXmlEditor xmlWriter;
    protected ServiceSourceEditor metadataProcessor;
    protected EventBus eventBus;
    protected FileStore fileStore;
    protected TemplateEngine templateEngine;

    protected InterfaceFolder interfaceFolder;
    protected SourceRoot sourceRoot;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ServiceSourceManager(Project project,
                         EventBus eventBus,
                         RemoteProxyXmlEditor xmlWriter,
                         ServiceSourceEditor metadataProcessor,
                         FileStore fileStore,
                         TemplateEngine templateEngine) {
        this.project = project;
        this.eventBus = eventBus;
        this.xmlWriter = xmlWriter;
        this.metadataProcessor = metadataProcessor;
        this.fileStore = fileStore;
        this.templateEngine = templateEngine;
        this.interfaceFolder = project.getFolder(InterfaceFolder.class);
        this.sourceRoot = project.getFolder(SourceRoot.class);
        // Registration is the last step, after every field the handlers use has been set.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Builds an unsaved descriptor for a new service. The interface is NewService in the given
     * package, the name is the project namespace plus _NewService, and both sources come from
     * templates chosen by the language's file extension. For example, with an empty package and
     * root package app, the interface becomes app.service.NewService.
     */
    public ServiceDescriptor createService(String defaultPackage, SourceLanguage language) {
        if (Strings.isNullOrEmpty(defaultPackage)) {
            defaultPackage = project.getRootPackage() + ".service";
        }
        ServiceDescriptor serviceDescriptor = new ServiceDescriptor();
        serviceDescriptor.setInterfaceClassName(ClassName.of(defaultPackage, newServiceInterfaceName()));
        serviceDescriptor.setName(newServiceName());

        Map<String, String> variables = new HashMap<>();
        variables.put("copyright", templateEngine.renderText(project.getCopyright(), defaultPackage, project.getName()));
        variables.put("classComment", templateEngine.renderText(project.getClassComment(), defaultPackage, project.getName()));
        // The template name is a fixed prefix plus the language extension, so each language used
        // needs its own pair of template resources.
        String template = language.getExt();
        serviceDescriptor.setInterfaceSource(templateEngine.render("/serviced/newServiceInterface" + template, variables));
        serviceDescriptor.setLanguage(project.getDefaultSourceType());
        serviceDescriptor.setBeanSource(templateEngine.render("/serviced/newServiceBean" + template, variables));
        // The language passed in is the one the descriptor keeps.
        serviceDescriptor.setLanguage(language);
        // The REST service takes the service name set above.
        serviceDescriptor.setRestService(new RestService(serviceDescriptor.getName()));
        return serviceDescriptor;
    }

    /**
     * The interface class name is reset to NewService in defaultPackage, which also feeds the
     * template variables.
     */
    public void applyTemplates(ServiceDescriptor serviceDescriptor, String defaultPackage, SourceLanguage language) {
        Map<String, String> variables = new HashMap<>();
        variables.put("copyright", templateEngine.renderText(project.getCopyright(), defaultPackage, project.getName()));
        variables.put("classComment", templateEngine.renderText(project.getClassComment(), defaultPackage, project.getName()));
        String template = language.getExt();
        serviceDescriptor.setInterfaceSource(templateEngine.render("/serviced/newServiceInterface" + template, variables));
        serviceDescriptor.setBeanSource(templateEngine.render("/serviced/newServiceBean" + template, variables));
        serviceDescriptor.setInterfaceClassName(ClassName.of(defaultPackage, newServiceInterfaceName()));
        serviceDescriptor.setLanguage(language);
    }

    private String newServiceName() {
        return project.getNamespace() + "_NewService";
    }

    private String newServiceInterfaceName() {
        return "NewService";
    }

    /**
     * Removes a deleted service from the core, web and portal service configs, skipping modules
     * the project lacks. It then deletes the interface file and, if one can be found, the bean
     * file. A descriptor with no bean class yet triggers a source scan first. Any failure stops
     * the remaining steps and is posted as an error event rather than thrown.
     */
    @Subscribe
    public void onServiceRemoved(ServiceRemovedEvent event) {
        try {
            ServiceDescriptor serviceDescriptor = event.getServiceDescriptor();
            updateServiceConfig(project.getModule(CoreModule.class), serviceDescriptor);
            updateServiceConfig(project.getModule(WebModule.class), serviceDescriptor);
            updateServiceConfig(project.getModule(PortalModule.class), serviceDescriptor);
            if (serviceDescriptor.getBeanClassName() == null) {
                resolveBeanClasses(Sets.newHashSet(serviceDescriptor));
            }
            // Paths are resolved from the class name and the descriptor's current language
            // extension, so the file deleted is the one for that language.
            fileStore.delete(interfaceFolder.resolveSource(
                    serviceDescriptor.getInterfaceClassName().toPath(),
                    serviceDescriptor.getLanguage().getExt()));
            if (serviceDescriptor.getBeanClassName() != null) {
                fileStore.delete(sourceRoot.resolveSource(
                        serviceDescriptor.getBeanClassName().toPath(),
                        serviceDescriptor.getLanguage().getExt()));
            }
        } catch (Throwable e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Modules that are absent or have no service config are skipped; otherwise the editor gets the
     * module and its current XML.
     */
    private void updateServiceConfig(@Nullable Module module, ServiceDescriptor serviceDescriptor) {
        if (module != null) {
            ServiceConfig config = module.getServiceConfig();
            if (config != null) {
                xmlWriter.removeService(serviceDescriptor, module, config.getXml());
            }
        }
    }

    /**
     * Writes the interface and bean source files back after a descriptor edit. Events whose source
     * is an IgnoredEvent are dropped. Each half runs only when one of its own properties is in the
     * change set.
     */
    @Subscribe
    public void onBeanUpdated(BeanUpdatedEvent event) {
        if (event.getSource() instanceof IgnoredEvent) {
            return;
        }
        ServiceDescriptor serviceDescriptor = event.getServiceDescriptor();
        PropertyChangeSet changes = event.getChanges();
        if (changes.hasChange("interfaceClassName") ||
                changes.hasChange("interfaceSource") ||
                changes.hasChange("language")) {
            // The editor updates the descriptor's interface source first, and that result is what
            // gets written to the path for the current name and language.
            metadataProcessor.updateInterfaceSource(serviceDescriptor);
            Path interfaceFile = interfaceFolder.resolveSource(
                    serviceDescriptor.getInterfaceClassName().toPath(),
                    serviceDescriptor.getLanguage().getExt());
            fileStore.write(interfaceFile, serviceDescriptor.getInterfaceSource());
            // The class name and language recorded in the change set, when present, locate the
            // file to delete; otherwise the current values are used.
            ClassName interfaceClassName = changes.hasChange("interfaceClassName") ?
                    changes.getChange("interfaceClassName") : serviceDescriptor.getInterfaceClassName();
            SourceLanguage language = changes.hasChange("language") ?
                    changes.getChange("language") : serviceDescriptor.getLanguage();
            // The old interface file is removed after a rename or a language change
            if (changes.hasChange("interfaceClassName") || changes.hasChange("language")) {
                Path sourcePath = interfaceFolder.resolveSource(interfaceClassName.toPath(),
                        language.getExt());
                fileStore.delete(sourcePath);
            }
        }
        try {
            // Blocks the event thread for 500 ms. The bean part is in finally, so it runs even if
            // the wait is interrupted; the interrupt is logged and restored.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while pausing before updating bean '" + serviceDescriptor.getBeanClassName() + "'");
        } finally {
            // The bean part needs a known bean class, since its file path is built from that name;
            // without one, bean changes are not written.
            if ((changes.hasChange("beanClassName") ||
                    changes.hasChange("beanSource") ||
                    changes.hasChange("language")) && serviceDescriptor.getBeanClassName() != null) {
                metadataProcessor.updateBeanSource(serviceDescriptor, changes.getChange("interfaceClassName"));
                Path serviceFile = sourceRoot.resolveSource(
                        serviceDescriptor.getBeanClassName().toPath(),
                        serviceDescriptor.getLanguage().getExt());
                fileStore.write(serviceFile, serviceDescriptor.getBeanSource());
                // As with the interface, the recorded bean class name and language locate the
                // earlier file, which is deleted only after the new one has been written.
                ClassName beanClassName = changes.hasChange("beanClassName") ?
                        changes.getChange("beanClassName") : serviceDescriptor.getBeanClassName();
                SourceLanguage language = changes.hasChange("language") ?
                        changes.getChange("language") : serviceDescriptor.getLanguage();
                if (changes.hasChange("beanClassName") || changes.hasChange("language")) {
                    Path sourcePath = sourceRoot.resolveSource(beanClassName.toPath(),
                            language.getExt());
                    fileStore.delete(sourcePath);
                }
            }
        }
    }

    /**
     * Fills a descriptor from disk. The interface file is read using the descriptor's current
     * language extension, the language is then re-detected from that file, and the source root is
     * scanned for the bean class and source.
     */
    public void loadSourceFiles(ServiceDescriptor serviceDescriptor) {
        Path interfaceFile = interfaceFolder.resolveSource(
                serviceDescriptor.getInterfaceClassName().toPath(),
                serviceDescriptor.getLanguage().getExt());
        serviceDescriptor.setInterfaceSource(FileUtils2.read(interfaceFile));
        serviceDescriptor.setLanguage(SourceLanguages.detect(interfaceFile));
        resolveBeanClasses(Sets.newHashSet(serviceDescriptor));
    }

    @Subscribe
    public void onSourceFileChanged(FileChangedEvent event) {
        Path path = event.getPath();
        // Only Java and Groovy files are handled; the remaining work runs as a task through the
        // project's app lock.
        if (!SourceLanguages.isSourceFile(path, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt())) {
            return;
        }
        project.getAppLock().execute(new ServiceFileChangeTask(this, path, event));
    }

    /**
     * Returns the first project service whose interface file, resolved in the interface folder
     * with that service's language extension, equals the given path, or null if none does. The
     * comparison is plain Path equality, so the given path must have the same form as the resolved
     * one.
     */
    @Nullable
    ServiceDescriptor findServiceByPath(Path path) {
        Module folder = project.getFolder(InterfaceFolder.class);
        for (ServiceDescriptor serviceDescriptor : project.getServices()) {
            if (path.equals(folder.resolvePath(serviceDescriptor.getInterfaceClassName().toFilePath(
                    serviceDescriptor.getLanguage().getExt())))) {
                return serviceDescriptor;
            }
        }
        return null;
    }

    /**
     * Scans the whole source root once for all the given services and, for every match, sets the
     * bean class name and reads the bean source. Services with no referencing file keep whatever
     * bean values they already had. An I/O error during the walk is rethrown unchecked.
     */
    public void resolveBeanClasses(Collection<ServiceDescriptor> services) {
        ServiceBeanScanner scanner = new ServiceBeanScanner(this, services);
        try {
            Files.walkFileTree(project.getFolder(SourceRoot.class).getSrcPath(), scanner);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<ServiceDescriptor, ClassName> entry : scanner.getMatches().entrySet()) {
            ClassName className = entry.getValue();
            ServiceDescriptor serviceDescriptor = entry.getKey();
            serviceDescriptor.setBeanClassName(className);
            serviceDescriptor.setBeanSource(FileUtils2.read(sourceRoot.getFile(className.toPath()).getPath()));
        }
    }
}
