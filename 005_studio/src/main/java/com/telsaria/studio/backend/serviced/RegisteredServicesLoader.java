/*
 * Keeps the project's service list in line with the remote services declared in the Spring context
 * XML configs of the Web, Desktop and Portal modules, and writes service edits back into those
 * XMLs. The constructor subscribes to the event engine and stop unsubscribes. A full load runs on
 * core projects after a successful base-source load or a core-module selection. It clears the
 * services, merges each module's entries by name, loads their beans, posts a ProjectChangeEvent if
 * anything changed, and then posts ServicesLoadedEvent. Edits and removals rewrite each module's
 * config in memory and on disk. File changes are handed to a ServiceReloadTask run through the
 * project's app lock.
 */
package com.telsaria.studio.backend.serviced;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.service.ServiceReloadTask;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.SourceParserHelper;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.CoreModuleSelectionEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceRemoveEvent;
import com.telsaria.studio.common.events.ServicesLoadedEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.SourceType;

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

/**
 *
 * Loads services registered in the spring context configs of the web, desktop
 * and portal modules, and keeps these configs in sync with service changes.
 *
 */
public class RegisteredServicesLoader {
	private Logger log = LoggerFactory.getLogger(getClass());
    public Project project;

	private EventEngine eventEngine;
	private FileProc fileProc;

    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;

    private WebAppPropertiesLoader webAppPropertiesLoader;

    private PortalAppPropertiesLoader portalAppPropertiesLoader;

    private ServiceXmlParser serviceXmlParser;

    private ServiceLoader serviceLoader;

    private ServiceParser serviceParser;

    public RegisteredServicesLoader(Project project,
                                    EventEngine eventEngine,
                                    FileProc fileProc,
                                    DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                                    WebAppPropertiesLoader webAppPropertiesLoader,
                                    PortalAppPropertiesLoader portalAppPropertiesLoader,
                                    ServiceXmlParser serviceXmlParser,
                                    ServiceLoader serviceLoader,
                                    ServiceParser serviceParser) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.serviceXmlParser = serviceXmlParser;
        this.serviceLoader = serviceLoader;
        this.serviceParser = serviceParser;
        
        // Registering here means events can arrive as soon as the object is constructed, before
        // init runs.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }


    @Subscribe
    public void onLoadedBaseSrc(BaseSourcesLoadingEvent event) {
        // Start events and failed loads are ignored; only the end of a successful base-source load
        // triggers a reload.
        if (!event.isStart() && event.isSuccess() && project.isCore()) {
            doLoad();
        }
    }

    private void doLoad() {
        long start = System.currentTimeMillis();
        load();
        log.debug("[perf] Services loaded in " + (System.currentTimeMillis() - start) + " ms");
        // Posted after load has already posted its own ProjectChangeEvent, if there was one.
        eventEngine.post(new ServicesLoadedEvent());
    }

    @Subscribe
    public void onCoreModuleSelection(CoreModuleSelectionEvent event) {
        if (project.isCore()) {
            doLoad();
        }
    }

    @Subscribe
    public void onServiceChange(ServiceChangeEvent event) {
        // Changes whose source is a FileWatcher are skipped, so only edits from other sources
        // rewrite the config files.
        if (event.getSource() instanceof FileWatcher) {
            return;
        }
        Service service = event.getObject();
        Changes changes = event.getChanges();
        updateDescriptor(service, changes);
    }

    @Subscribe
    public void onServiceRemove(ServiceRemoveEvent event) {
        try {
            Service service = event.getObject();
            // Missing modules are passed as null, and removeService ignores them. Any error is
            // posted as an ExceptionEvent instead of being thrown back to the event bus.
            removeService(project.getModuleOrNull(Module.Web.class), service.getName());
            removeService(project.getModuleOrNull(Module.Desktop.class), service.getName());
            removeService(project.getModuleOrNull(Module.Portal.class), service.getName());
        } catch (Throwable e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // The event is not handled on the bus thread; a ServiceReloadTask carrying it is given to
        // the project's app lock to execute.
        project.getAppLock().execute(new ServiceReloadTask(this, event));
    }

    private void updateDescriptor(Service service, Changes changes) {
        boolean nameChanged = changes.isChanged("name");
        // Because && binds tighter than ||, this reads as (name changed and no name expression) or
        // interface changed. For example, a name change on a service that has a name expression,
        // with the interface unchanged, updates nothing.
        if (nameChanged && service.getNameExpression() == null
                || changes.isChanged("interfaceClassName")) {
            // The old bean name is looked up in this order: the previous nameExpression if that
            // changed, otherwise the previous name, otherwise the current name, as when only the
            // interface changed.
            boolean expressionChanged = changes.isChanged("nameExpression");
            String previousName;
            if (expressionChanged) {
                previousName = (String) changes.getPrev("nameExpression");
            } else if (nameChanged) {
                previousName = (String) changes.getPrev("name");
            } else {
                previousName = service.getName();
            }

            updateService(project.getModuleOrNull(Module.Web.class), previousName, service);
            updateService(project.getModuleOrNull(Module.Desktop.class), previousName, service);
            updateService(project.getModuleOrNull(Module.Portal.class), previousName, service);
        }
    }

    /**
     * Does nothing for a null module or a module with no loaded service config. Otherwise the
     * in-memory XML is replaced first and then written to the config's real path, so memory and
     * file stay the same.
     */
    public void removeService(@Nullable Module module, String name) {
        if (module == null) {
            return;
        }

        ServiceConfig serviceConfig = module.getServiceConfig();
        if (serviceConfig != null) {
            serviceConfig.setXml(serviceXmlParser.removeService(name, module, serviceConfig.getXml()));
            fileProc.writeString(serviceConfig.getRealPath(), serviceConfig.getXml());
        }
    }

    public void updateService(Module module, String name, Service service) {
        // Same rule as removeService: a null module or missing config is skipped, and the updated
        // XML is stored and then written to disk.
        if (module != null) {
            ServiceConfig serviceConfig = module.getServiceConfig();
            if (serviceConfig == null) {
                return;
            }
            serviceConfig.setXml(serviceXmlParser.updateService(name, service, module, serviceConfig.getXml()));

            fileProc.writeString(serviceConfig.getRealPath(), serviceConfig.getXml());
        }
    }

    public void load() {
        log.debug("Loading services");

        // The event is created before the list is cleared and posted at the end only if
        // postIfChanged finds a change.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.getServices().clear();

        // Keyed by service name, so a service declared in several modules is built once. Modules
        // are read in the order Web, Desktop, Portal, and the first module to declare a name wins.
        Map<String, Service> services = new HashMap<>();

        loadServices(services, project.getModuleOrNull(Module.Web.class), webAppPropertiesLoader);
        loadServices(services, project.getModuleOrNull(Module.Desktop.class), desktopAppPropertiesLoader);
        loadServices(services, project.getModuleOrNull(Module.Portal.class), portalAppPropertiesLoader);

        serviceLoader.loadBeans(services.values());

        project.getServices().addAll(services.values());

        event.postIfChanged(eventEngine);
    }

    private void loadServices(Map<String, Service> services, Module module, AbstractAppPropertiesLoader propertiesLoader) {
        if (module != null) {
            // Each property value names a Spring config file; null or empty names are skipped.
            List<String> springContextConfigs = propertiesLoader.getProperties("cuba.springContextConfig");
            if (!springContextConfigs.isEmpty()) {
                for (String name : springContextConfigs) {
                    if (Strings.isNullOrEmpty(name)) {
                        continue;
                    }
                    loadServices(services, module, name);
                }
            }
        }
    }

    private void loadServices(Map<String, Service> services, Module module, String filename) {
        Path path = module.getReferencePath(filename);

        if (Files.exists(path)) {
            String xml = StudioFiles.readString(path);
            try {
                // Each existing config file replaces the module's ServiceConfig, so with several
                // files the last one that resolves is kept. If the real path cannot be found, a
                // warning is logged and the old config stays, but the file's services are still
                // read.
                ServiceConfig config = new ServiceConfig(module, path.toRealPath(), path.toString(), xml);
                module.setServiceConfig(config);
            } catch (IOException e) {
                log.warn("Cannot get real path of a spring beans config: " + path.toString());
            }
            // Each entry maps a service name to its interface's fully qualified class name, which
            // loadService receives.
            Map<String, String> servicesEntries = serviceXmlParser.getRemoteServices(xml);
            for (Map.Entry<String, String> entry : servicesEntries.entrySet())
            {
                String serviceName = entry.getKey();
                Service service = services.get(serviceName);
                if (service == null) {
                	service = loadService(entry.getKey(), entry.getValue());
                    // The service is stored under the name that ServiceParser sets, while the
                    // lookup above uses the XML key.
                    services.put(service.getName(), service);
                }
            }
        } else {
            log.debug("No such file: " + path.toString());
        }
    }

    private Service loadService(String name, String interfaceFqn) {
        Service service = new Service();

        ClassName className = ClassName.from(interfaceFqn);
        service.setInterfaceClassName(className);

        // the interface source may be written in Java or Groovy
        Path interfacePath = project.getModule(Module.Global.class)
                .getReferencePath(className.getReference(SourceType.JAVA.getExt()));
        if (!Files.exists(interfacePath)) {
            interfacePath = project.getModule(Module.Global.class)
                    .getReferencePath(className.getReference(SourceType.GROOVY.getExt()));
        }

        // If neither a Java nor a Groovy source exists in the Global module, the source and
        // language stay unset, but the service is still named and given REST methods.
        if (Files.exists(interfacePath)) {
            service.setInterfaceSource(StudioFiles.readString(interfacePath));
            service.setLanguage(SourceParserHelper.getSourceType(interfacePath));
        }

        // ServiceParser runs after the interface class name and any source are set on the service.
        serviceParser.setServiceName(service, name);
        serviceParser.createRestMethods(service);

        return service;
    }
}
