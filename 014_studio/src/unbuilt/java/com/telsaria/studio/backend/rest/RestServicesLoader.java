/*
 * Keeps the project's REST service list in step with the XML files named by the services setting
 * of the core and web modules. When the menu registry becomes ready, every service is cleared,
 * each listed file is parsed, one config is registered per parsed file and one service is added
 * per service element. A file change for a registered config re-parses just that file, updating
 * services in place by name, adding new ones and removing missing ones. Parse failures are posted
 * as ConfigLoadErrorEvent and leave earlier state untouched.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.config.ConfigReader;
import com.telsaria.studio.backend.config.ConfigStore;
import com.telsaria.studio.backend.config.LegacyConfigReader;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.event.ChangeType;
import com.telsaria.studio.common.event.ConfigLoadErrorEvent;
import com.telsaria.studio.common.event.FileChangeEvent;
import com.telsaria.studio.common.event.MenuConfigRegistry;
import com.telsaria.studio.common.event.ProjectSettingsChangedEvent;
import com.telsaria.studio.common.exception.XmlException;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.WebModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestServicesLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final EventBus eventBus;
    private final Project metadata;
    private final LegacyConfigReader legacyConfigReader;
    private final ConfigReader configReader;
    private final RestServiceParser serviceParser;

    public RestServicesLoader(EventBus eventBus, Project metadata,
                              LegacyConfigReader legacyConfigReader,
                              ConfigReader configReader,
                              RestServiceParser serviceParser) {
        this.eventBus = eventBus;
        this.metadata = metadata;
        this.legacyConfigReader = legacyConfigReader;
        this.configReader = configReader;
        this.serviceParser = serviceParser;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @Subscribe
    public void onConfigLoaded(MenuConfigRegistry registry) {
        // A registry still initializing or not ready triggers nothing, so services load only from
        // a complete configuration.
        if (!registry.isInitializing() && registry.isReady()) {
            long startTime = System.currentTimeMillis();
            reloadServices();
            log.debug("[perf] Rest services loaded in " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    private void reloadServices() {
        log.debug("Loading rest service configs");
        ProjectSettingsChangedEvent event = new ProjectSettingsChangedEvent(metadata, this);

        // All services are dropped first, then core services load through configReader and web
        // services through legacyConfigReader; modules absent from the project are skipped.
        metadata.getRestServices().clear();
        loadServiceConfigs(CoreModule.class, configReader);
        loadServiceConfigs(WebModule.class, legacyConfigReader);

        // The event, created before the clear, is published once both modules have loaded.
        event.publish(eventBus);
    }

    private void loadServiceConfigs(Class<? extends Module> moduleClass, ConfigStore configStore) {
        Module module = metadata.getModule(moduleClass);
        if (module == null)
            return;

        List<String> restServicesConfig = configStore.getList("cuba.rest.servicesConfig");
        // The config entries of an earlier load are dropped before the setting is read.
        module.getRestServiceConfigs().clear();
        // With an empty setting the module ends up with no configs, so onFileChanged no longer
        // matches any of its files.
        if (restServicesConfig.isEmpty()) {
            log.debug("cuba.rest.servicesConfig is empty");
            return;
        }

        for (String resource : restServicesConfig) {
            // Blank entries in the setting are skipped.
            if (StringUtils.isBlank(resource))
                continue;
            loadServiceFile(module, resource);
        }
    }

    private void loadServiceFile(Module module, String resource) {
        Path path = module.resolvePath(resource);
        // A missing file is only logged; with no config registered, changes to it are not picked
        // up until the next full reload.
        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        RestServiceConfig config = new RestServiceConfig(module, resource);

        Document document;
        try {
            document = XmlUtils.parse(path);
        } catch (XmlException e) {
            // A file that fails to parse is not registered, so onFileChanged ignores it
            // afterwards.
            eventBus.post(new ConfigLoadErrorEvent(this, e));
            return;
        }

        // The config is registered only after a successful parse and before its services are
        // added.
        module.getRestServiceConfigs().add(config);

        List<Element> serviceElements = DomUtil.getChildren(document.getDocumentElement(), "service");
        for (Element serviceElem : serviceElements) {
            RestService service = new RestService();
            service.setRestServiceConfig(config);
            serviceParser.parse(service, serviceElem);
            // Each addition to the shared service list runs under the project's app lock.
            metadata.getAppLock().execute(() -> metadata.getRestServices().add(service));
        }
    }

    /**
     * Reloads one registered file in place, matching services by config and name: a file changed
     * from A, B to A, C updates A's object, adds C and removes B.
     */
    private void reloadServiceFile(Module module, RestServiceConfig config) {
        if (module == null || config == null)
            return;

        Path path = config.getFullPath();

        Document document;
        try {
            document = XmlUtils.parse(path);
        } catch (XmlException e) {
            eventBus.post(new ConfigLoadErrorEvent(this, e));
            return;
        }

        ProjectSettingsChangedEvent event = new ProjectSettingsChangedEvent(metadata, RestServicesLoader.class);

        List<RestService> loadedServices = new ArrayList<>();
        List<Element> serviceElements = DomUtil.getChildren(document.getDocumentElement(), "service");
        for (Element serviceElem : serviceElements) {
            String name = serviceElem.getAttribute("name");
            RestService service = metadata.findRestService(config, name);
            // A service not found by config and name is created and added to the project at once,
            // before parsing fills it in.
            if (service == null) {
                service = new RestService();
                service.setRestServiceConfig(config);
                metadata.getRestServices().add(service);
            }
            serviceParser.parse(service, serviceElem);

            // A service whose name is blank after parsing, such as a new one from an unnamed
            // element, stays out of loadedServices and is dropped below whenever findRestServices
            // returns it.
            if (StringUtils.isNotBlank(service.getName())) {
                loadedServices.add(service);
            }
        }

        // If file is changed on a disk we need to delete obsolete services manually
        List<RestService> toRemove = new ArrayList<>();
        for (RestService query : metadata.findRestServices(config)) {
            if (!loadedServices.contains(query)) {
                toRemove.add(query);
            }
        }
        metadata.getRestServices().removeAll(toRemove);

        // No hasChanges check is made here before publishing.
        event.publish(eventBus);
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        for (Module module : metadata.getModules()) {
            for (RestServiceConfig config : module.getRestServiceConfigs()) {
                // A DELETE change is ignored, so services from a deleted file remain until the
                // next full reload.
                if (event.getPath().equals(config.getFullPath())
                        && event.getChangeType() != ChangeType.DELETE) {
                    reloadServiceFile(module, config);
                }
            }
        }
    }

}
