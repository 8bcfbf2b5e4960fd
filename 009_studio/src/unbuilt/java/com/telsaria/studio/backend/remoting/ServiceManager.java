/*
 * Builds the project's list of services from Spring bean configs and keeps those configs' XML in
 * step with later service edits and deletions. On a successful ServicesLoadEvent, loadServices
 * reads each target module's configured files, creates a descriptor per proxy entry, asks
 * ServiceFileManager to find bean classes, then validates. Change and lifecycle events rewrite
 * each module's XML through the XML editor and save it. File change events are queued on the app
 * lock so that configs edited on disk are reloaded.
 */
package com.telsaria.studio.backend.remoting;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FtsConfigFileStorage;
import com.telsaria.studio.backend.config.AppConfig;
import com.telsaria.studio.backend.config.ConfigSource;
import com.telsaria.studio.backend.config.CoreConfig;
import com.telsaria.studio.backend.config.PortalConfig;
import com.telsaria.studio.backend.util.LanguageDetector;
import com.telsaria.studio.common.ChangeSource;
import com.telsaria.studio.common.ClassRef;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.ListenerLoadFailedEvent;
import com.telsaria.studio.common.event.ListenerValidation;
import com.telsaria.studio.common.event.PropertyChange;
import com.telsaria.studio.common.event.ServiceChangeEvent;
import com.telsaria.studio.common.event.ServiceLifecycleEvent;
import com.telsaria.studio.common.event.ServicesLoadEvent;
import com.telsaria.studio.common.event.ServicesReloadedEvent;
import com.telsaria.studio.common.model.CoreServiceTarget;
import com.telsaria.studio.common.model.InterfacePaths;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalServiceTarget;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebServiceTarget;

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

public class ServiceManager {
    private Logger logger = LoggerFactory.getLogger(getClass());

    Project project;
    private EventBus eventBus;
    private FtsConfigFileStorage sourceWriter;
    private CoreConfig coreConfig;
    private AppConfig appConfig;
    private PortalConfig portalConfig;
    private RemoteProxyXmlEditor xmlMerger;
    private ServiceFileManager serviceLoader;
    private ServiceSourceUpdater serviceFactory;

    public ServiceManager(Project project, EventBus eventBus, FtsConfigFileStorage sourceWriter, CoreConfig coreConfig, AppConfig appConfig, PortalConfig portalConfig, RemoteProxyXmlEditor xmlMerger, ServiceFileManager serviceLoader, ServiceSourceUpdater serviceFactory) {
        this.project = project;
        this.eventBus = eventBus;
        this.sourceWriter = sourceWriter;
        this.coreConfig = coreConfig;
        this.appConfig = appConfig;
        this.portalConfig = portalConfig;
        this.xmlMerger = xmlMerger;
        this.serviceLoader = serviceLoader;
        this.serviceFactory = serviceFactory;

        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onAppStarted(ServicesLoadEvent event) {
        // Nothing is loaded if the event reports failure or not-loaded. ServicesReloadedEvent is
        // posted only after a completed load.
        if (event.isFailed() || !event.isLoaded())
            return;

        long s = System.currentTimeMillis();
        loadServices();
        logger.debug("[perf] Services loaded in " + (System.currentTimeMillis() - s) + " ms");
        eventBus.post(new ServicesReloadedEvent());
    }

    @Subscribe
    public void onServiceChanged(ServiceChangeEvent event) {
        // Changes raised by a ChangeSource leave the XML alone.
        if (event.getSource() instanceof ChangeSource)
            return;

        updateServiceXml(event.getService(), event.getChanges());
    }

    @Subscribe
    public void onServiceDeleted(ServiceLifecycleEvent event) {
        // Removes the service's entry by name from all three target modules. A failure is posted
        // as ListenerLoadFailedEvent rather than thrown.
        try {
            ServiceDescriptor service = event.getService();

            updateXml(project.getModule(WebServiceTarget.class), service.getName());
            updateXml(project.getModule(CoreServiceTarget.class), service.getName());
            updateXml(project.getModule(PortalServiceTarget.class), service.getName());

        } catch (Throwable t) {
            eventBus.post(new ListenerLoadFailedEvent(this, t));
        }
    }

    @Subscribe
    public void onFileChange(FileChangedEvent event) {
        // Every file change is queued, and ServiceReloadTask decides whether it concerns a service
        // config.
        project.getAppLock().execute(new ServiceReloadTask(this, event));
    }

    private void updateServiceXml(ServiceDescriptor service, PropertyChange changes) {
        boolean nameChanged = changes.has("name");
        // Only a name change with no name expression, or an interface change, needs the XML
        // updated, since && binds before ||. E.g. a rename while nameExpression is set and the
        // interface is unchanged returns here.
        if (!(nameChanged && service.getNameExpression() == null || changes.has("interfaceClassName")))
            return;

        String oldName;
        // The entry is found under its previous key: an old name expression first, then an old
        // name, else the current name when only the interface changed.
        if (changes.has("nameExpression"))
            oldName = (String) changes.get("nameExpression");
        else if (nameChanged)
            oldName = (String) changes.get("name");
        else
            oldName = service.getName();

        updateXmlWithService(project.getModule(WebServiceTarget.class), oldName, service);
        updateXmlWithService(project.getModule(CoreServiceTarget.class), oldName, service);
        updateXmlWithService(project.getModule(PortalServiceTarget.class), oldName, service);
    }

    /**
     * Removes the named entry from the module's config XML, stores the result on the config and
     * writes it to the config's real path. Absent modules and modules without a config are
     * skipped.
     */
    public void updateXml(@Nullable Module module, String serviceName) {
        if (module == null)
            return;
        ServiceConfig serviceConfig = module.getServiceConfig();
        if (serviceConfig == null)
            return;
        String newXml = xmlMerger.removeEntry(serviceName, module, serviceConfig.getXml());
        serviceConfig.setXml(newXml);
        sourceWriter.write(serviceConfig.getRealPath(), serviceConfig.getXml());
    }

    /**
     * Same flow as updateXml, but the editor rewrites the entry found under oldName from the
     * current descriptor.
     */
    public void updateXmlWithService(Module module, String oldName, ServiceDescriptor service) {
        if (module == null)
            return;
        ServiceConfig serviceConfig = module.getServiceConfig();
        if (serviceConfig == null)
            return;
        String newXml = xmlMerger.updateService(oldName, service, module, serviceConfig.getXml());
        serviceConfig.setXml(newXml);
        sourceWriter.write(serviceConfig.getRealPath(), serviceConfig.getXml());
    }

    final void loadServices() {
        logger.debug("Loading services");
        // The validation object is created before the service list is cleared and is run after the
        // new list is in place.
        ListenerValidation validation = new ListenerValidation(project, this);

        project.getServices().clear();
        // Keyed by service name, so the first config read that declares a name wins, in module
        // order web, core, portal.
        Map<String, ServiceDescriptor> servicesByName = new HashMap<>();

        loadSpringConfigs(servicesByName, project.getModule(WebServiceTarget.class), this.appConfig);
        loadSpringConfigs(servicesByName, project.getModule(CoreServiceTarget.class), this.coreConfig);
        loadSpringConfigs(servicesByName, project.getModule(PortalServiceTarget.class), this.portalConfig);
        // Bean classes are resolved for the whole set in one source walk before the services are
        // published.
        serviceLoader.findBeanClasses(servicesByName.values());

        project.getServices().addAll(servicesByName.values());
        validation.validate(eventBus);
    }

    private void loadSpringConfigs(Map<String, ServiceDescriptor> servicesByName, Module module, ConfigSource configSource) {
        if (module == null)
            return;
        // The file list comes from the cuba.springContextConfig property of the module's config
        // source. Null or empty entries are skipped.
        List<String> configNames = configSource.getList("cuba.springContextConfig");
        if (configNames.isEmpty())
            return;
        for (String configName : configNames) {
            if (Strings.isNullOrEmpty(configName))
                continue;
            loadSpringConfig(servicesByName, module, configName);
        }
    }

    private void loadSpringConfig(Map<String, ServiceDescriptor> servicesByName, Module module, String path) {
        Path beansConfigPath = module.resolvePath(path);

        // A missing file is logged at debug level and skipped, so one bad entry does not stop the
        // others.
        if (!Files.exists(beansConfigPath)) {
            logger.debug("No such file: " + beansConfigPath.toString());
            return;
        }

        String configXml = FileUtils.read(beansConfigPath);
        try {
            Path realPath = beansConfigPath.toRealPath();
            // Each readable file replaces the module's ServiceConfig. With several files, the last
            // one whose real path resolves is the one later edits write to.
            module.setServiceConfig(new ServiceConfig(module, realPath, beansConfigPath.toString(), configXml));
        } catch (IOException e) {
            logger.warn("Cannot get real path of a spring beans config: " + beansConfigPath.toString());
        }

        // The proxy map pairs a service name with its interface class name. Names already seen are
        // not replaced.
        Map<String, String> proxies = xmlMerger.parseProxyMap(configXml);
        for (Map.Entry<String, String> pair : proxies.entrySet()) {
            if (servicesByName.get(pair.getKey()) == null) {
                ServiceDescriptor serviceDescriptor = createService(pair.getKey(), pair.getValue());
                servicesByName.put(serviceDescriptor.getName(), serviceDescriptor);
            }
        }
    }

    private ServiceDescriptor createService(String name, String beanInterface) {
        ServiceDescriptor serviceDescriptor = new ServiceDescriptor();

        // The interface file is looked for with the Java extension first and the Groovy one
        // second. If neither exists, the source and language stay unset.
        ClassRef ref = ClassRef.of(beanInterface);
        serviceDescriptor.setInterfaceClassName(ref);

        Path possibleInterfaceFile = project.getComponent(InterfacePaths.class).resolvePath(ref.getFileName(SourceLanguage.JAVA.getExt()));
        if (!Files.exists(possibleInterfaceFile)) {
            possibleInterfaceFile = project.getComponent(InterfacePaths.class).resolvePath(ref.getFileName(SourceLanguage.GROOVY.getExt()));
        }

        if (Files.exists(possibleInterfaceFile)) {
            serviceDescriptor.setInterfaceSource(FileUtils.read(possibleInterfaceFile));
            serviceDescriptor.setLanguage(LanguageDetector.detect(possibleInterfaceFile));
        }

        // Name and REST service are filled in by ServiceSourceUpdater once the interface fields
        // are set.
        serviceFactory.setServiceName(serviceDescriptor, name);
        serviceFactory.initRestService(serviceDescriptor);

        return serviceDescriptor;
    }
}
