/*
 * Keeps the project's REST service list in step with the XML files named by
 * cuba.rest.servicesConfig in the core and add-on modules. Once registered on the event bus, it
 * rebuilds the whole list on a successful, unrestricted app start: each listed file that exists
 * and parses is registered on its module, and each service element becomes a RestService tied to
 * that file. Change events for a registered file re-parse only that file, reusing services with
 * the same name, creating new ones and removing ones no longer listed. Parse errors are reported
 * as ConfigErrorEvent on the bus.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.properties.GlobalViewsSource;
import com.telsaria.studio.backend.properties.AppPropertySource;
import com.telsaria.studio.backend.properties.MenuConfigSource;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.ViewXmlUtils;
import com.telsaria.studio.common.event.ConfigChangedEvent;
import com.telsaria.studio.common.event.AppStartedEvent;
import com.telsaria.studio.common.event.ConfigErrorEvent;
import com.telsaria.studio.common.event.MenuFileChangedEvent;
import com.telsaria.studio.common.event.ChangeKind;
import com.telsaria.studio.common.exception.XmlParseException;
import com.telsaria.studio.common.model.AddOnModuleConfig;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfigFile;
import com.telsaria.studio.common.model.AppModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads REST Services.
 */
public class RestServiceConfigLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final EventBus eventBus;
    private final Project project;
    private final GlobalViewsSource moduleProperties;
    private final AppPropertySource appProperties;
    /**
     * Turns one service element into the RestService's name and methods.
     */
    private final RestServiceParser serviceParser;

    public RestServiceConfigLoader(EventBus eventBus, Project project, GlobalViewsSource moduleProperties, AppPropertySource appProperties, RestServiceParser serviceParser) {
        this.eventBus = eventBus;
        this.project = project;
        this.moduleProperties = moduleProperties;
        this.appProperties = appProperties;
        this.serviceParser = serviceParser;
    }

    /**
     * It must be on the bus before AppStartedEvent is posted, or no initial load happens.
     */
    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onAppStarted(AppStartedEvent event) {
        // Nothing is loaded when the start is restricted or not ok.
        if (event.isRestricted() || !event.isOk()) {
            return;
        }

        long ts = System.currentTimeMillis();
        loadRestServices();
        log.debug("[perf] Rest services loaded in " + (System.currentTimeMillis() - ts) + " ms");
    }

    private void loadRestServices() {
        log.debug("Loading rest service configs");

        // Created before clearing and fired once both modules are loaded.
        ConfigChangedEvent changedEvent = new ConfigChangedEvent(project, this);

        // The whole list is rebuilt, so services from files dropped from the property disappear.
        project.getRestServices().clear();

        loadServiceFiles(CoreModule.class, appProperties);
        loadServiceFiles(AddOnModuleConfig.class, moduleProperties);

        changedEvent.fire(eventBus);
    }

    private void loadServiceFiles(Class<? extends AppModule> moduleClass, MenuConfigSource properties) {
        AppModule module = project.getModule(moduleClass);
        if (module == null) {
            return;
        }

        List<String> queriesConfig = properties.getList("cuba.rest.servicesConfig");
        // With an empty property, the method returns before clearing this module's registered
        // files.
        if (queriesConfig.isEmpty()) {
            log.debug("cuba.rest.servicesConfig is empty");
            return;
        }

        // Resets which files onResourceChanged will react to for this module.
        module.getRestServiceConfigs().clear();

        for (String path : queriesConfig) {
            // Blank entries in the property list are skipped.
            if (StringUtils.isBlank(path))
                continue;

            loadServiceFile(module, path);
        }
    }

    private void loadServiceFile(AppModule module, String file) {
        Path fullPath = module.resolvePath(file);
        if (!Files.exists(fullPath)) {
            log.debug("Resource {} not found", fullPath.toString());
            return;
        }

        // Created before parsing, but added to the module only if parsing succeeds.
        final RestServiceConfigFile config = new RestServiceConfigFile(module, file);

        Document xml;
        try {
            xml = ViewXmlUtils.parseXml(fullPath);
        } catch (XmlParseException e) {
            eventBus.post(new ConfigErrorEvent(this, e));
            return;
        }

        module.getRestServiceConfigs().add(config);

        List<Element> queryElements = DomUtil.getChildren(xml.getDocumentElement(), "service");
        for (Element queryElement : queryElements) {
            final RestService service = new RestService();
            service.setRestServiceConfig(config);

            serviceParser.parseService(service, queryElement);

            // Services are added one by one under the project's app lock.
            project.getAppLock().runLocked(() -> project.getRestServices().add(service));
        }
    }

    private void reloadServiceFile(AppModule module, RestServiceConfigFile config) {
        if (module == null || config == null) {
            return;
        }

        Path fullPath = config.getFullPath();

        Document xml;

        try {
            xml = ViewXmlUtils.parseXml(fullPath);
        } catch (XmlParseException e) {
            eventBus.post(new ConfigErrorEvent(this, e));
            return;
        }

        ConfigChangedEvent changedEvent = new ConfigChangedEvent(project, RestServiceConfigLoader.class);

        List<RestService> exists = new ArrayList<>();

        List<Element> serviceElements = DomUtil.getChildren(xml.getDocumentElement(), "service");
        for (Element serviceElement : serviceElements) {
            String name = serviceElement.getAttribute("name");
            // Lookup is by config file and name attribute, so an existing service object is reused
            // and re-parsed in place.
            RestService service = project.findRestService(config, name);

            // A new element name creates a service, and it joins the project list before parsing,
            // so one whose name is blank is added but not counted as present below.
            if (service == null) {
                service = new RestService();
                service.setRestServiceConfig(config);
                project.getRestServices().add(service);
            }

            serviceParser.parseService(service, serviceElement);

            // Only named services count as present; every other service of this file is collected
            // for removal next.
            if (StringUtils.isNotBlank(service.getName())) {
                exists.add(service);
            }
        }

        List<RestService> deleted = new ArrayList<>();

        List<RestService> services = project.findRestServices(config);
        for (RestService query : services) {
            if (!exists.contains(query))
                deleted.add(query);
        }

        // Removal happens after all elements are parsed, so a file holding A and B rewritten to
        // hold only B keeps B's object and drops A.
        project.getRestServices().removeAll(deleted);

        changedEvent.fire(eventBus);
    }

    @Subscribe
    public void onResourceChanged(MenuFileChangedEvent event) {
        for (AppModule module : project.getModules()) {
            // Each registered file of each module is compared with the changed path using
            // Path.equals.
            for (RestServiceConfigFile config : module.getRestServiceConfigs()) {
                if (event.getPath().equals(config.getFullPath())) {
                    // Deletes are not reloaded, so services of a deleted file remain until the
                    // next full load.
                    if ((event.getKind() != ChangeKind.DELETE)) {
                        reloadServiceFile(module, config);
                    }
                }
            }
        }
    }
}
