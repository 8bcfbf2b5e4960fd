/*
 * Keeps the project's service list, and the remote proxy entries in the modules' spring configs,
 * in step with the sources. After base sources load, it rebuilds the list: for the web, desktop
 * and portal modules it reads each file named in the cuba.springContextConfig property and parses
 * its service map. Entity events rewrite or remove the matching proxy entries in those modules'
 * service configs and write them to disk. File changes are handed to ServiceReloadTask through the
 * project's app lock. The constructor registers the instance with the event hub, which then
 * delivers the @Subscribe methods.
 */
package com.telsaria.studio.backend.service;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.ast.SourceLanguages;
import com.telsaria.studio.backend.properties.AppPropertiesSource;
import com.telsaria.studio.backend.properties.DesktopAppProperties;
import com.telsaria.studio.backend.properties.PortalAppProperties;
import com.telsaria.studio.backend.properties.WebAppProperties;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.LoadBaseSourcesEvent;
import com.telsaria.studio.common.events.ReloadMarker;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.events.SourcedEntityChange;
import com.telsaria.studio.common.events.SourcedEntityEvent;
import com.telsaria.studio.common.events.BeanChangeTracker;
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
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicesLoader {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The project whose modules and service list every handler reads and rewrites.
     */
    Project project;
    private EventHub eventHub;
    private ProjectFileManager projectFileManager;

    /**
     * Property sources are paired by type with modules in loadServices: WebAppProperties with the
     * web module, DesktopAppProperties with desktop, and PortalAppProperties with portal.
     */
    private DesktopAppProperties guiModuleConfig;
    private WebAppProperties appMenuConfigStore;
    private PortalAppProperties webModuleConfig;

    private RemoteProxyXmlEditor remoteProxyEditor;

    public ServicesLoader(Project project, EventHub eventHub, ProjectFileManager projectFileManager,
                          DesktopAppProperties guiModuleConfig,
                          WebAppProperties appMenuConfigStore,
                          PortalAppProperties webModuleConfig,
                          RemoteProxyXmlEditor remoteProxyEditor) {
        this.project = project;
        this.eventHub = eventHub;
        this.projectFileManager = projectFileManager;
        this.guiModuleConfig = guiModuleConfig;
        this.appMenuConfigStore = appMenuConfigStore;
        this.webModuleConfig = webModuleConfig;
        this.remoteProxyEditor = remoteProxyEditor;
        eventHub.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onBaseSourcesLoaded(LoadBaseSourcesEvent e) {
        // A cancelled load is ignored, and a failed one leaves the current service list as it is.
        if (e.isCancelled()) {
            return;
        }

        if (e.getSuccess()) {
            long t0 = System.currentTimeMillis();
            loadServices();
            logger.debug("[perf] Services loaded in " + (System.currentTimeMillis() - t0) + " ms");

            // ReloadMarker is posted only after the list has been rebuilt and the SessionEvent
            // fired.
            eventHub.post(new ReloadMarker());
        }
    }

    @Subscribe
    public void onEntityEvent(SourcedEntityEvent event) {
        // Events whose source is an IdeMarker are ignored; any other event may rewrite proxy XML.
        if (event.getSource() instanceof IdeMarker)
            return;

        updateServiceChanges(event.getEntity(), event.getChanges());
    }

    @Subscribe
    public void onEntityChange(SourcedEntityChange event) {
        // Any Throwable from the three removals is posted as an ErrorEvent, so a failure in one
        // module stops the removals that follow it.
        try {
            ServiceDescriptor service = event.getEntity();

            removeServiceProxy(project.findModule(WebModule.class), service.getName());
            removeServiceProxy(project.findModule(DesktopModule.class), service.getName());
            removeServiceProxy(project.findModule(PortalModule.class), service.getName());
        } catch (Throwable e) {
            eventHub.post(new ErrorEvent(this, e));
        }
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // The task is passed to runLocked on the project's app lock instead of being run here.
        project.getAppLock().runLocked(
                new ServiceReloadTask(this, event)
        );
    }

    private void updateServiceChanges(ServiceDescriptor service, BeanChangeTracker beanChangeTracker) {
        // Only a change of name or interface class touches the XML, and the proxy entry is found
        // by its old name. Renaming a to b passes a; a change of interface alone passes the
        // current name.
        boolean nameChanged = beanChangeTracker.isChanged("name");
        if (nameChanged || beanChangeTracker.isChanged("interfaceClassName")) {
            String oldName = nameChanged ? (String) beanChangeTracker.getPrevValue("name") : service.getName();

            updateServiceProxy(project.findModule(WebModule.class), oldName, service);
            updateServiceProxy(project.findModule(DesktopModule.class), oldName, service);
            updateServiceProxy(project.findModule(PortalModule.class), oldName, service);
        }
    }

    /**
     * A null module, or one without a service config, is left alone. Otherwise the edited XML is
     * stored on the resource first, and that same text is then written to its real path.
     */
    public void removeServiceProxy(@Nullable Module module, String serviceName) {
        if (module == null) return;
        ModuleResource serviceConfig = module.getServiceConfig();
        if (serviceConfig != null) {
            serviceConfig.setXml(remoteProxyEditor.removeServiceProxy(serviceName, module, serviceConfig.getXml()));
            projectFileManager.writeFile(serviceConfig.getRealPath(), serviceConfig.getXml());
        }
    }

    /**
     * Same flow as removeServiceProxy; serviceName is the name the entry had before the change.
     */
    public void updateServiceProxy(Module module, String serviceName, ServiceDescriptor service) {
        if (module != null) {
            ModuleResource serviceConfig = module.getServiceConfig();
            if (serviceConfig != null) {
                serviceConfig.setXml(remoteProxyEditor.updateServiceProxy(serviceName, service, module, serviceConfig.getXml()));
                projectFileManager.writeFile(serviceConfig.getRealPath(), serviceConfig.getXml());
            }
        }
    }

    final void loadServices() {
        logger.debug("Loading services");
        SessionEvent event = new SessionEvent(project, this);

        // The project's own list is cleared and refilled in place, so anything holding that list
        // sees the new contents. Its order follows the HashMap and is not fixed.
        List<ServiceDescriptor> serviceDescriptors = project.getServices();

        serviceDescriptors.clear();

        Map<String, ServiceDescriptor> servicesByName = new HashMap<>();

        // Modules are read in this order and the first definition of a service name wins, so a
        // name already found in the web module is not replaced by a later module.
        loadModuleServices(servicesByName, project.findModule(WebModule.class), appMenuConfigStore);
        loadModuleServices(servicesByName, project.findModule(DesktopModule.class), guiModuleConfig);
        loadModuleServices(servicesByName, project.findModule(PortalModule.class), webModuleConfig);

        serviceDescriptors.addAll(servicesByName.values());

        event.fire(eventHub);
    }

    private void loadModuleServices(Map<String, ServiceDescriptor> servicesByName, @Nullable Module module, AppPropertiesSource configSource) {
        // A missing module or an empty list of config files contributes nothing, and blank entries
        // in the list are skipped.
        if (module == null)
            return;

        List<String> remoteInterfaces = configSource.getListProperty("cuba.springContextConfig");

        if (remoteInterfaces.isEmpty())
            return;

        for (String remoteInterface : remoteInterfaces) {
            if (Strings.isNullOrEmpty(remoteInterface))
                continue;

            loadServiceConfig(servicesByName, module, remoteInterface);
        }
    }

    private void loadServiceConfig(Map<String, ServiceDescriptor> servicesByName, Module module, String srcPath) {
        // Each listed path is resolved against the module's sources; a file that does not exist is
        // only logged at debug level.
        Path realPath = module.resolveSrcPath(srcPath);
        if (Files.exists(realPath)) {
            String xml = FileUtils2.readFile(realPath);

            try {
                // Each existing file replaces the module's service config, so with several listed
                // files the last one read is the one that later proxy edits write to. If the real
                // path cannot be resolved, the config is left unchanged for this file, but its
                // services are still parsed.
                module.setServiceConfig(
                        new ModuleResource(module, realPath.toRealPath(), realPath.toString(), xml));
            } catch (IOException e) {
                logger.warn("Cannot get real path of a spring beans config: " + realPath.toString());
            }

            // Keys of the parsed map are used as service names and values as interface class names
            // when descriptors are created.
            Map<String, String> serviceMap = remoteProxyEditor.parseServiceMap(xml);
            for (Map.Entry<String, String> serviceEntry : serviceMap.entrySet()) {
                ServiceDescriptor service = servicesByName.get(serviceEntry.getKey());
                if (service == null) {
                    service = createServiceDescriptor(serviceEntry.getKey(), serviceEntry.getValue());
                    servicesByName.put(service.getName(), service);
                }
            }
        } else {
            logger.debug("No such file: " + realPath.toString());
        }
    }

    private ServiceDescriptor createServiceDescriptor(String serviceName, String interfaceName) {
        ServiceDescriptor service = new ServiceDescriptor();
        service.setName(serviceName);

        QualifiedName interfaceClassQName = QualifiedName.ofQualified(interfaceName);
        service.setInterfaceClassName(interfaceClassQName);

        // The interface source is looked up in the global module, as a Java file first and a
        // Groovy file second. If neither exists, the descriptor keeps only its name and interface
        // class name.
        Path srcRoot = project.getModule(GlobalModule.class).resolveSrcPath(
                interfaceClassQName.toResourcePath(Language.JAVA.getExt()));
        if (!Files.exists(srcRoot)) {
            srcRoot = project.getModule(GlobalModule.class).resolveSrcPath(
                    interfaceClassQName.toResourcePath(Language.GROOVY.getExt()));
        }
        if (Files.exists(srcRoot)) {
            service.setInterfaceSource(FileUtils2.readFile(srcRoot));
            service.setLanguage(SourceLanguages.detectLanguage(srcRoot));
        }

        return service;
    }
}
