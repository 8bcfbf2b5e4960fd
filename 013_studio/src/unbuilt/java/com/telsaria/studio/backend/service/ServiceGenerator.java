/*
 * Keeps a project's service files and proxy configs in step with service descriptors. It registers
 * itself on the event bus at construction and reacts to three events: SourcedEntityChange removes
 * proxy entries and deletes the service's source files, SourcedEntityEvent writes changed
 * interface and bean sources and deletes files left at old paths, and FileChangeEvent runs an
 * InterfaceSourceSyncTask through the project's app lock. Interface files resolve through the
 * global module, bean files through the core module. createServiceModel and applyServiceTemplates
 * only fill a descriptor in memory; resolveBeanClass, via ServiceClassFinder, links a descriptor
 * to its implementing class.
 */
package com.telsaria.studio.backend.service;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.SourceLanguages;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.SourcedEntityChange;
import com.telsaria.studio.common.events.SourcedEntityEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleResource;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handles separate service management actions: create, delete, edit, source insertion
 * Manages file system and proxy configs
 */
public class ServiceGenerator {
    protected Project project;
    protected RemoteProxyXmlEditor remoteProxyEditor;
    protected ServiceSourceWriter sourceEditor;
    protected EventHub eventBus;
    protected ProjectFileManager fileWriter;
    protected TemplateProcessor templateProcessor;
    /**
     * Interface sources resolve against the global module and bean sources against the core
     * module; both are fetched once in the constructor.
     */
    protected GlobalModule interfaceLocator;
    protected CoreModule beanLocator;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public ServiceGenerator(Project project, EventHub eventBus, RemoteProxyXmlEditor remoteProxyEditor, ServiceSourceWriter sourceEditor, ProjectFileManager fileWriter, TemplateProcessor templateProcessor) {
        this.project = project;
        this.eventBus = eventBus;
        this.remoteProxyEditor = remoteProxyEditor;
        this.sourceEditor = sourceEditor;
        this.fileWriter = fileWriter;
        this.templateProcessor = templateProcessor;
        this.interfaceLocator = project.getModule(GlobalModule.class);
        this.beanLocator = project.getModule(CoreModule.class);
        // Registration happens in the constructor, so handlers can fire as soon as the object
        // exists.
        eventBus.register(this);
    }

    // creates, but does not write
    public ServiceDescriptor createServiceModel(String packageName, Language language) {
        // With root package com.acme, the interface becomes com.acme.service.NewService and the
        // service name is the project namespace plus _NewService.
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = project.getRootPackage() + ".service";
        }
        ServiceDescriptor serviceModel = new ServiceDescriptor();
        serviceModel.setInterfaceClassName(QualifiedName.of(
                packageName,
                defaultServiceName()));
        serviceModel.setName(serviceName());

        Map holder = new HashMap();
        holder.put("copyright", templateProcessor.renderSource(project.getCopyright(),
                packageName, project.getName()));
        holder.put("classComment", templateProcessor.renderSource(project.getClassComment(),
                packageName, project.getName()));

        // write interface source
        String ext = language.getExt();
        serviceModel.setInterfaceSource(templateProcessor.renderResource("/serviced/newServiceInterface" + ext, holder));

        // write bean class source
        serviceModel.setLanguage(project.getDefaultSourceType());
        serviceModel.setBeanSource(templateProcessor.renderResource("/serviced/newServiceBean" + ext, holder));
        // The bean template is rendered while the descriptor carries the project's default source
        // type; the requested language is set only afterwards, and is what the descriptor keeps.
        serviceModel.setLanguage(language);

        return serviceModel;
    }

    // applies new source appearance, but doesn't write
    public void applyServiceTemplates(ServiceDescriptor serviceModel, String packageName, Language language) {
        // Same rendering as createServiceModel, but onto an existing descriptor, leaving its names
        // untouched.
        Map holder = new HashMap();
        holder.put("copyright", templateProcessor.renderSource(project.getCopyright(),
                packageName, project.getName()));
        holder.put("classComment", templateProcessor.renderSource(project.getClassComment(),
                packageName, project.getName()));

        // write interface source
        String ext = language.getExt();
        serviceModel.setInterfaceSource(templateProcessor.renderResource("/serviced/newServiceInterface" + ext, holder));

        // write bean class source
        serviceModel.setLanguage(project.getDefaultSourceType());
        serviceModel.setBeanSource(templateProcessor.renderResource("/serviced/newServiceBean" + ext, holder));
        serviceModel.setLanguage(language);
    }

    private String serviceName() {
        return project.getNamespace() + "_NewService";
    }

    private String defaultServiceName() {
        return "NewService";
    }

    /**
     * Tears a service down: it drops the proxy entry from the web, desktop and portal configs,
     * looks up the bean class if unknown so its file can be found, then deletes the interface and
     * bean files. Any failure is posted as an ErrorEvent instead of propagating to the bus.
     */
    @Subscribe
    public void onNewService(SourcedEntityChange change) {
        try {
            // update configs
            ServiceDescriptor descriptor = change.getObject();
            updateRemoteProxyConfig(project.findModule(WebModule.class), descriptor);
            updateRemoteProxyConfig(project.findModule(DesktopModule.class), descriptor);
            updateRemoteProxyConfig(project.findModule(PortalModule.class), descriptor);

            // resolve bean class if needed
            if (descriptor.getBeanClassName() == null) {
                // Resolving first lets the bean file be deleted even when the descriptor never had
                // its bean class set; if none is found, only the interface file is deleted.
                resolveBeanClass(descriptor);
            }

            // delete interface source file
            fileWriter.deleteFile(interfaceLocator.resolveSrcPathWithExtension(
                    descriptor.getInterfaceClassName().getQualifiedName(), descriptor.getLanguage().getExt()));
            // delete bean source file
            if (descriptor.getBeanClassName() != null) {
                fileWriter.deleteFile(beanLocator.resolveSrcPathWithExtension(
                        descriptor.getBeanClassName().getQualifiedName(), descriptor.getLanguage().getExt()));
            }
        } catch (Throwable exception) {
            eventBus.post(new ErrorEvent(this, exception));
        }
    }

    /**
     * Modules absent from the project or without a service config are skipped.
     */
    private void updateRemoteProxyConfig(@Nullable Module module, ServiceDescriptor descriptor) {
        if (module != null) {
            ModuleResource serviceConfig = module.getServiceConfig();
            if (serviceConfig != null) {
                remoteProxyEditor.removeServiceProxy(descriptor, module, serviceConfig.getXml());
            }
        }
    }

    /**
     * Changes posted by an IdeMarker source are ignored. Otherwise the interface part and then the
     * bean part each run only when one of their own properties, or the language, changed.
     */
    @Subscribe
    public void onServiceChanged(SourcedEntityEvent event) {
        if (event.getSource() instanceof IdeMarker) {
            return;
        }
        ServiceDescriptor descriptor = event.getObject();
        BeanChangeTracker changes = event.getChanges();

        //<editor-fold desc="interface class changed">
        if (changes.isChanged("interfaceClassName")
                || changes.isChanged("interfaceSource")
                || changes.isChanged("language")) {

            sourceEditor.updateInterfaceSource(descriptor);
            // write actual source file

            Path path = interfaceLocator.resolveSrcPathWithExtension(
                    descriptor.getInterfaceClassName().getQualifiedName(),
                    descriptor.getLanguage().getExt());
            // The new file is written before the old one is deleted, so a rename or language
            // switch moves the source: renaming com.a.FooService to com.a.BarService writes
            // BarService's file, then deletes FooService's file at the previous language's
            // extension.
            fileWriter.writeFile(path, descriptor.getInterfaceSource());

            // When a property did not change, its current value is used, and the delete below runs
            // only when the name or language changed.
            QualifiedName prevInterface = changes.isChanged("interfaceClassName") ?
                    (QualifiedName) changes.getPrevValue("interfaceClassName")
                    : descriptor.getInterfaceClassName();
            Language prevLanguage = changes.isChanged("language") ?
                    (Language) changes.getPrevValue("language")
                    : descriptor.getLanguage();

            if (changes.isChanged("interfaceClassName")
                    || changes.isChanged("language")) {
                Path oldPath = interfaceLocator.resolveSrcPathWithExtension(
                        prevInterface.getQualifiedName(), prevLanguage.getExt());
                fileWriter.deleteFile(oldPath);
            }
        }
        //</editor-fold>

        //<editor-fold desc="bean class update">
        boolean interrupted = false;
        // The bean update sits in finally, so it runs even if the pause is interrupted; the
        // interrupt flag is restored after it.
        try {
            // short pause before the bean source is synchronized
            Thread.sleep(500L);
        } catch (InterruptedException exception) {
            interrupted = true;
            logger.error("Pause before updating bean '" + descriptor.getBeanClassName() + "' was interrupted");
        } finally {
            if (changes.isChanged("beanClassName")
                    || changes.isChanged("beanSource")
                    || changes.isChanged("language")) {

                // The previous interface name is null unless the interface was renamed in this
                // event, and updateBeanSource then skips removing an old implements clause.
                sourceEditor.updateBeanSource(descriptor, (QualifiedName) changes.getPrevValue("interfaceClassName"));

                Path path = beanLocator.resolveSrcPathWithExtension(
                        descriptor.getBeanClassName().getQualifiedName(),
                        descriptor.getLanguage().getExt());
                fileWriter.writeFile(path, descriptor.getBeanSource());

                QualifiedName prevBean = changes.isChanged("beanClassName") ?
                        (QualifiedName) changes.getPrevValue("beanClassName")
                        : descriptor.getBeanClassName();
                Language prevLanguage = changes.isChanged("language") ?
                        (Language) changes.getPrevValue("language")
                        : descriptor.getLanguage();

                if (changes.isChanged("beanClassName")
                        || changes.isChanged("language")) {

                    Path oldPath = beanLocator.resolveSrcPathWithExtension(
                            prevBean.getQualifiedName(), prevLanguage.getExt());
                    fileWriter.deleteFile(oldPath);
                }
            }
        }
        // Re-asserting the interrupt lets callers further up see it, since catching
        // InterruptedException cleared the flag.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        //</editor-fold>
    }

    // re-reads source file of service declaration, updates interface source, bean class and bean source
    public void reloadServiceSource(ServiceDescriptor descriptor) {
        // Reads the interface file at the path given by the descriptor's current name and
        // language, then takes the language from the file's extension.
        Path path = interfaceLocator.resolveSrcPathWithExtension(
                descriptor.getInterfaceClassName().getQualifiedName(),
                descriptor.getLanguage().getExt());
        descriptor.setInterfaceSource(FileUtils2.readFile(path));
        descriptor.setLanguage(SourceLanguages.detectLanguage(path));

        // search for bean class
        resolveBeanClass(descriptor);
    }

    //<editor-fold desc="FS event handler">
    @Subscribe
    public void onSourceFileChanged(FileChangeEvent event) {
        // Files other than Java and Groovy sources return at once; the rest are handed to an
        // InterfaceSourceSyncTask run through the project's app lock.
        Path path = event.getPath();
        if (!SourceLanguages.endsWithAny(path, Language.JAVA.getExt(), Language.GROOVY.getExt())) {
            return; // handle only java and groovy sources
        }
        // refresh the interface source of the matching service
        project.getAppLock().execute(new InterfaceSourceSyncTask(this, path, event));
    }

    @Nullable
    ServiceDescriptor findServiceByPath(Path path) {
        // A service matches when the path ends with its interface's resource path for either the
        // Java or the Groovy extension; the first matching service is returned, or null.
        for (ServiceDescriptor serviceDescriptor : project.getServices()) {
            if (SourceLanguages.endsWithAny(path,
                    serviceDescriptor.getInterfaceClassName().toResourcePath(Language.JAVA.getExt()),
                    serviceDescriptor.getInterfaceClassName().toResourcePath(Language.GROOVY.getExt())
                    )) {
                return serviceDescriptor;
            }
        }
        return null;
    }
    //</editor-fold>

    // finds the bean class implementing the service interface among core module sources
    public void resolveBeanClass(ServiceDescriptor descriptor) {
        // Clearing first means a descriptor whose implementation cannot be found ends with no bean
        // class and no bean source.
        descriptor.setBeanClassName(null);
        descriptor.setBeanSource(null);

        // The finder matches on the interface's simple name across the whole core source tree; an
        // IOException during the walk is rethrown unchecked.
        ServiceClassFinder finder = new ServiceClassFinder(this, descriptor.getInterfaceClassName().getSimpleName());
        try {
            Files.walkFileTree(project.getModule(CoreModule.class).getSrcPath(), finder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        QualifiedName beanClassName = finder.getFoundClassName();
        if (beanClassName != null) {
            descriptor.setBeanClassName(beanClassName);
            // The bean source is read through the core module's lookup of the found class, not
            // from the path the finder saw.
            descriptor.setBeanSource(FileUtils2.readFile(beanLocator.findSourceFile(beanClassName.getQualifiedName()).getRealPath()));
        }
    }

}
