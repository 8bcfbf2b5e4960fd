/*
 * Builds the project's service list from the Spring bean config files of the core, web and portal
 * modules, and keeps those files in step with service edits. When the services state event reports
 * that loading is finished, it clears the list and collects remote services from each module's
 * configured files into one name-keyed map. It then lets the source manager find bean classes and
 * binds the result to the event bus. Bean update and removal events rewrite each module's config
 * XML, and any file change schedules a reload check through the project's app lock.
 */
package com.telsaria.studio.backend.remoting;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FileStore;
import com.telsaria.studio.backend.config.CoreModuleConfig;
import com.telsaria.studio.backend.config.ModuleConfigLoader;
import com.telsaria.studio.backend.config.PortalModuleConfig;
import com.telsaria.studio.backend.config.WebModuleConfig;
import com.telsaria.studio.backend.visit.SourceLanguages;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IgnoredEvent;
import com.telsaria.studio.common.event.BeanUpdatedEvent;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.PropertyChangeSet;
import com.telsaria.studio.common.event.ServiceConfigBinder;
import com.telsaria.studio.common.event.ServiceRemovedEvent;
import com.telsaria.studio.common.event.ServicesLoadedEvent;
import com.telsaria.studio.common.event.ServicesStateEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.InterfaceFolder;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicesLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;

    private EventBus eventBus;
    private FileStore fileStore;
    private WebModuleConfig webConfig;
    private CoreModuleConfig coreConfig;
    private PortalModuleConfig portalConfig;
    private RemoteProxyXmlEditor xmlWriter;
    private ServiceSourceManager sourceManager;
    private ServiceSourceEditor metadataProcessor;

    public ServicesLoader(Project project,
                          EventBus eventBus,
                          FileStore fileStore,
                          WebModuleConfig webConfig,
                          CoreModuleConfig coreConfig,
                          PortalModuleConfig portalConfig,
                          RemoteProxyXmlEditor xmlWriter,
                          ServiceSourceManager sourceManager,
                          ServiceSourceEditor metadataProcessor) {
        this.project = project;
        this.eventBus = eventBus;
        this.fileStore = fileStore;
        this.webConfig = webConfig;
        this.coreConfig = coreConfig;
        this.portalConfig = portalConfig;
        this.xmlWriter = xmlWriter;
        this.sourceManager = sourceManager;
        this.metadataProcessor = metadataProcessor;
        this.eventBus.register(this);
    }

    @PostConstruct
    public void init() {

    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Reacts only when loading is over and the services are loaded. The loaded event is posted
     * after the list has been rebuilt, so listeners see the new services.
     */
    @Subscribe
    public void onStateChanged(ServicesStateEvent event) {
        if (!event.isLoading() && event.isLoaded()) {
            long t = System.currentTimeMillis();
            loadServices();
            log.debug("[perf] Services loaded in " + (System.currentTimeMillis() - t) + " ms");
            eventBus.post(new ServicesLoadedEvent());
        }
    }

    @Subscribe
    public void onBeanUpdated(BeanUpdatedEvent event) {
        if (event.getSource() instanceof IgnoredEvent) {
            return;
        }
        ServiceDescriptor serviceDescriptor = event.getServiceDescriptor();
        PropertyChangeSet changes = event.getChanges();
        updateServiceConfigs(serviceDescriptor, changes);
    }

    /**
     * Removes the entry found by the service's current name from each module's config and writes
     * the files back; any failure is posted as an error event.
     */
    @Subscribe
    public void onServiceRemoved(ServiceRemovedEvent event) {
        try {
            ServiceDescriptor serviceDescriptor = event.getServiceDescriptor();
            updateConfigXml(project.getModule(CoreModule.class), serviceDescriptor.getName());
            updateConfigXml(project.getModule(WebModule.class), serviceDescriptor.getName());
            updateConfigXml(project.getModule(PortalModule.class), serviceDescriptor.getName());
        } catch (Throwable e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // Every file change is passed on; the task itself checks whether the path is a module's
        // service config.
        project.getAppLock().execute(new ServiceReloadTask(this, event));
    }

    /**
     * Only a name or interface class change touches the config XML. The value recorded for the
     * name change, when there is one, is passed as the bean name; otherwise the current name is
     * used. That name and the descriptor go to each of the three modules.
     */
    private void updateServiceConfigs(ServiceDescriptor serviceDescriptor, PropertyChangeSet changes) {
        boolean nameChanged = changes.hasChange("name");
        if (nameChanged || changes.hasChange("interfaceClassName")) {
            String name = nameChanged ? changes.getChange("name") : serviceDescriptor.getName();
            updateBeanConfigXml(project.getModule(CoreModule.class), name, serviceDescriptor);
            updateBeanConfigXml(project.getModule(WebModule.class), name, serviceDescriptor);
            updateBeanConfigXml(project.getModule(PortalModule.class), name, serviceDescriptor);
        }
    }

    /**
     * Replaces the module's stored XML with the editor's result for removing the named entry, then
     * writes that XML to the config's real path. An absent module or config does nothing.
     */
    public void updateConfigXml(@Nullable Module module, String serviceBeanName) {
        if (module == null)
            return;
        ServiceConfig config = module.getServiceConfig();
        if (config != null) {
            config.setXml(xmlWriter.removeServiceEntry(serviceBeanName, module, config.getXml()));
            fileStore.write(config.getRealPath(), config.getXml());
        }
    }

    /**
     * Follows the same flow as updateConfigXml, but stores the editor's update result; a null
     * module or config does nothing.
     */
    public void updateBeanConfigXml(Module module, String serviceBeanName, ServiceDescriptor serviceDescriptor) {
        if (module != null) {
            ServiceConfig config = module.getServiceConfig();
            if (config != null) {
                config.setXml(xmlWriter.updateService(serviceBeanName, serviceDescriptor, module, config.getXml()));
                fileStore.write(config.getRealPath(), config.getXml());
            }
        }
    }

    /**
     * Package-private so ServiceReloadTask can call it. The project list is cleared before
     * anything is read, so it stays empty if a step below throws.
     */
    final void loadServices() {
        log.debug("Loading services");
        ServiceConfigBinder binder = new ServiceConfigBinder(project, this);

        project.getServices().clear();
        Map<String, ServiceDescriptor> services = new HashMap<>();
        // Modules are read in core, web, portal order and the map is keyed by service name. A
        // service declared in several modules therefore keeps the descriptor from the first one.
        collectModuleConfigs(services, project.getModule(CoreModule.class), coreConfig);
        collectModuleConfigs(services, project.getModule(WebModule.class), webConfig);
        collectModuleConfigs(services, project.getModule(PortalModule.class), portalConfig);

        // Bean classes are resolved before the services join the project list, so the descriptors
        // already carry bean data when they are added.
        sourceManager.resolveBeanClasses(services.values());
        project.getServices().addAll(services.values());

        binder.bind(eventBus);
    }

    /**
     * Reads the module's cuba.springContextConfig values and loads each non-empty one; a missing
     * module does nothing.
     */
    private void collectModuleConfigs(Map<String, ServiceDescriptor> services, Module module, ModuleConfigLoader moduleConfig) {
        if (module == null)
            return;
        List<String> configs = moduleConfig.getValues("cuba.springContextConfig");
        if (!configs.isEmpty()) {
            for (String config : configs) {
                if (Strings.isNullOrEmpty(config))
                    continue;

                loadSpringConfig(services, module, config);
            }
        }
    }

    /**
     * Loads one config file; a missing file is only logged. If the real path cannot be obtained,
     * no ServiceConfig is set, but the services in the content are still collected. Each loaded
     * file replaces the module's ServiceConfig, so with several files the last one set is the one
     * later edits write to.
     */
    private void loadSpringConfig(Map<String, ServiceDescriptor> services, Module module, String config) {
        Path configPath = module.resolvePath(config);
        if (Files.exists(configPath)) {
            String content = FileUtils2.read(configPath);
            try {
                module.setServiceConfig(new ServiceConfig(module, configPath.toRealPath(), configPath.toString(), content));
            } catch (IOException e) {
                log.warn("Cannot get real path of a spring beans config: " + configPath.toString());
            }
            Map<String, String> remoteServices = xmlWriter.parseRemoteServices(content);
            for (Map.Entry<String, String> entry : remoteServices.entrySet()) {
                // Services already in the map are kept as they are; only unseen names get a new
                // descriptor.
                ServiceDescriptor serviceDescriptor = services.get(entry.getKey());
                if (serviceDescriptor == null) {
                    serviceDescriptor = createServiceDescriptor(entry.getKey(), entry.getValue());
                    services.put(serviceDescriptor.getName(), serviceDescriptor);
                }
            }
        } else {
            log.debug("No such file: " + configPath.toString());
        }
    }

    /**
     * Builds a descriptor from a config entry. The Java interface file is tried before the Groovy
     * one. When neither exists, the descriptor carries only its name and interface class name,
     * with no source, language or REST service.
     */
    private ServiceDescriptor createServiceDescriptor(String name, String interfaceClassName) {
        ServiceDescriptor serviceDescriptor = new ServiceDescriptor();
        serviceDescriptor.setName(name);
        ClassName interfaceName = ClassName.parse(interfaceClassName);
        serviceDescriptor.setInterfaceClassName(interfaceName);
        // The interface source may be written in Java or in Groovy
        Path interfacePath = this.project.getFolder(InterfaceFolder.class).resolvePath(interfaceName.toFilePath(SourceLanguage.JAVA.getExt()));
        if (!Files.exists(interfacePath))
            interfacePath = this.project.getFolder(InterfaceFolder.class).resolvePath(interfaceName.toFilePath(SourceLanguage.GROOVY.getExt()));
        if (Files.exists(interfacePath)) {
            serviceDescriptor.setInterfaceSource(FileUtils2.read(interfacePath));
            serviceDescriptor.setLanguage(SourceLanguages.detect(interfacePath));
            // REST service creation receives the descriptor with its source and language already
            // set.
            metadataProcessor.createRestService(serviceDescriptor);
        }
        return serviceDescriptor;
    }
}
