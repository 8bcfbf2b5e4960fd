/*
 * Keeps the project's services in sync with the REST services configuration files named by the
 * cuba.rest.servicesConfig property of the web and portal modules, and writes edits back to those
 * files. It reacts to event-bus events: a services-loaded event parses every configured file, file
 * changes re-parse or drop a config, and service change or removal events re-read or delete one
 * service's entry. Reading goes through checkRestInvocationAllowed, which copies each service
 * element into the matching Service's RestService and lets RestServiceXmlParser mark its allowed
 * methods. Writing goes through writeRestService, which regenerates the service XML and replaces,
 * appends or removes the matching element before saving the whole config document.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ed.view.ElementLocation;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceRemoveEvent;
import com.telsaria.studio.common.events.ServicesLoadedEvent;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.Service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestServiceLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final EventEngine eventEngine;
    private final Project project;
    private final FileProc fileProc;
    private final PortalAppPropertiesLoader portalAppPropertiesLoader;
    private final WebAppPropertiesLoader webAppPropertiesLoader;
    private final RestServiceXmlParser restServiceXmlParser;
    private final TemplateEngine templateEngine;

    public RestServiceLoader(EventEngine eventEngine,
                             Project project,
                             FileProc fileProc,
                             PortalAppPropertiesLoader portalAppPropertiesLoader,
                             WebAppPropertiesLoader webAppPropertiesLoader,
                             RestServiceXmlParser restServiceXmlParser,
                             TemplateEngine templateEngine) {
        this.eventEngine = eventEngine;
        this.project = project;
        this.fileProc = fileProc;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.restServiceXmlParser = restServiceXmlParser;
        this.templateEngine = templateEngine;
        // Registration in the constructor is what lets the @Subscribe methods receive events; stop
        // undoes it.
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
    public void onServicesLoaded(ServicesLoadedEvent event) {
        long start = System.currentTimeMillis();
        load();
        log.debug("[perf] Rest services loaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    private void load() {
        log.debug("Loading rest service configs");
        // The change event is built before anything is cleared and posted only after both modules
        // are reloaded, via postIfChanged.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.getRestServices().clear();
        // Web is loaded before Portal; a project lacking either module just skips it.
        loadServices(Module.Web.class, webAppPropertiesLoader);
        loadServices(Module.Portal.class, portalAppPropertiesLoader);
        event.postIfChanged(eventEngine);
    }

    private void loadServices(Class<? extends Module> moduleClass, AbstractAppPropertiesLoader appPropertiesLoader) {
        Module module = project.getModuleOrNull(moduleClass);
        if (module == null) {
            return;
        }
        List<String> servicesConfigs = appPropertiesLoader.getProperties("cuba.rest.servicesConfig");
        // Previously loaded configs are dropped before the property is read.
        module.getRestServiceConfigs().clear();
        // An empty property still leaves the module with no configs, since the clear above has
        // already run.
        if (servicesConfigs.isEmpty()) {
            log.debug("cuba.rest.servicesConfig is empty");
            return;
        }
        for (String servicesConfig : servicesConfigs) {
            if (StringUtils.isBlank(servicesConfig))
                continue;
            loadServices(module, servicesConfig);
        }
    }

    private void loadServices(Module module, String servicesConfigFileName) {
        Path configPath = module.getReferencePath(servicesConfigFileName);
        // A configured file that does not exist is skipped quietly; one that fails to parse is
        // reported as an ExceptionEvent and is not registered as a config.
        if (!Files.exists(configPath)) {
            log.debug("Resource {} not found", configPath.toString());
            return;
        }

        Document document;
        try {
            document = StudioXml.parse(configPath);
        } catch (ParseException e) {
            eventEngine.post(new ExceptionEvent(this, e));
            return;
        }

        // Each parsed file becomes a RestServiceConfig holding its real path, module, configured
        // name and parsed document, which later writes modify and print.
        RestServiceConfig restServiceConfig = new RestServiceConfig(configPath, module, servicesConfigFileName, document);

        module.getRestServiceConfigs().add(restServiceConfig);

        Element rootElem = document.getDocumentElement();
        for (Element serviceElem : DomUtil.getChildren(rootElem, "service")) {
            checkRestInvocationAllowed(restServiceConfig, serviceElem);
        }
    }

    /**
     * A null serviceName reloads every service bound to this config, otherwise only that service.
     * Methods are denied first and then allowed again from the freshly parsed elements, so a
     * method dropped from the file ends up denied. A null config, as for a service never bound to
     * a file, returns at once.
     */
    private void reloadRestService(RestServiceConfig restServiceConfig, @Nullable String serviceName) {
        if (restServiceConfig == null)
            return;
        Path configPath = restServiceConfig.getRealPath();
        Document document;
        try {
            document = StudioXml.parse(configPath);
        } catch (ParseException e) {
            eventEngine.post(new ExceptionEvent(this, e));
            return;
        }
        restServiceConfig.setDocument(document);

        // Only services bound to this exact config object, compared by identity, are denied.
        project.getServices().stream()
                .filter(service -> serviceName == null || serviceName.equals(service.getName()))
                .filter(service -> service.getRestService().getRestServiceConfig() == restServiceConfig)
                .forEach(service -> service.getRestService().denyRestInvocation());
        Element rootElem = document.getDocumentElement();
        DomUtil.getChildren(rootElem, "service").stream()
                .filter(element -> serviceName == null || serviceName.equals(element.getAttribute("name")))
                .forEach(element -> checkRestInvocationAllowed(restServiceConfig, element));
    }

    /**
     * Service elements whose name matches no project service are ignored. The change event is
     * created before the RestService is updated and posted with postIfChanged after its XML,
     * allowed methods and config are all stored.
     */
    private void checkRestInvocationAllowed(RestServiceConfig restServiceConfig, Element serviceElem) {
        String serviceName = serviceElem.getAttribute("name");

        Service service = project.getService(serviceName);
        if (service != null) {
            RestService restService = service.getRestService();
            RestServiceChangeEvent restServiceChangeEvent = new RestServiceChangeEvent(restService, this);
            restService.setXml(StudioXml.print(serviceElem, project));
            restServiceXmlParser.checkRestInvocationAllowed(restService, serviceElem);
            restService.setRestServiceConfig(restServiceConfig);
            restServiceChangeEvent.postIfChanged(eventEngine);
        }
    }

    public void writeRestService(RestService restService, Changes changes) {
        // After a rename the old name is used, because that is the name attribute still present in
        // the file.
        String name = changes.isChanged("name") ? (String) changes.getPrev("name") : restService.getName();

        // Moving a service to another config first removes it from the previous file: a copy
        // carries the previous config and old name so findRestServiceDefinition searches there.
        if (changes.isChanged("restServiceConfig")) {
            RestServiceConfig prevConfig = (RestServiceConfig) changes.getPrev("restServiceConfig");
            if (prevConfig != null) {
                RestService restServiceToRemove = new RestService().copyFrom(restService);
                restServiceToRemove.setRestServiceConfig(prevConfig);
                restServiceToRemove.setName(name);
                removeRestService(restServiceToRemove);
            }
        }

        // With no current config nothing is written; any removal above is the only file change.
        if (restService.getRestServiceConfig() != null) {
            writeRestService(restService, name);
        }
    }

    private void writeRestService(RestService restService, String name) {
        if (Strings.isNullOrEmpty(name))
            throw new IllegalArgumentException("REST service must have a name");
        // attributesToXml sets the XML to null when the service has no REST methods, which turns
        // this write into a removal of the element under the old name.
        restServiceXmlParser.attributesToXml(restService);

        if (StringUtils.isBlank(restService.getXml())) {
            RestService restServiceToRemove = new RestService().copyFrom(restService);
            restServiceToRemove.setName(name);
            removeRestService(restServiceToRemove);
            return;
        }

        // The existing element is found by the old name but replaced by XML built with the current
        // name, so a rename updates it in place; importNode is needed because the new element
        // belongs to a separate document.
        ElementLocation existingServiceElemLoc = findRestServiceDefinition(restService, name);
        if (existingServiceElemLoc != null) {
            Element existingServiceElem = existingServiceElemLoc.getElement();
            Element newServiceElem = StudioXml.parse(restService.getXml()).getDocumentElement();
            Node importing = existingServiceElem.getOwnerDocument().importNode(newServiceElem, true);

            existingServiceElem.getParentNode().replaceChild(importing, existingServiceElem);
            // The whole config document is printed and saved, not just the service element.
            String xml = StudioXml.print(existingServiceElemLoc.getConfig().getDocument(), project);
            fileProc.writeString(existingServiceElemLoc.getConfig().getRealPath(), xml);
        } else {
            writeNewRestService(restService);
        }
    }

    private void writeNewRestService(RestService restService) {
        if (Strings.isNullOrEmpty(restService.getName()))
            throw new IllegalArgumentException("REST service must have a name");
        // Without a config the user gets an error notification and nothing is written.
        RestServiceConfig restServiceConfig = restService.getRestServiceConfig();
        if (restServiceConfig == null) {
            eventEngine.post(new NotificationEvent("Error writing REST service",
                    "Missing REST services configuration file", NotificationEvent.Type.ERROR));
            return;
        }

        Document document = restServiceConfig.getDocument();
        Element newServiceEl = StudioXml.parse(restService.getXml()).getDocumentElement();
        Node imported = document.importNode(newServiceEl, true);

        Element services = document.getDocumentElement();
        // The new element is appended as the last child of the config's root, then the whole file
        // is rewritten.
        services.appendChild(imported);
        String xml = StudioXml.print(document, project);
        fileProc.writeString(restServiceConfig.getRealPath(), xml);
    }

    public void removeRestService(RestService restService) {
        ElementLocation serviceElementLoc = findRestServiceDefinition(restService, restService.getName());
        if (serviceElementLoc == null) {
            return;
        }
        Element element = serviceElementLoc.getElement();
        element.getParentNode().removeChild(element);
        String xml = StudioXml.print(serviceElementLoc.getConfig().getDocument(), project);
        fileProc.writeString(serviceElementLoc.getConfig().getRealPath(), xml);
    }

    /**
     * Looks only in the service's own config document, matching any child element of the root by
     * its name attribute regardless of tag. Exactly one match is returned, none gives null and
     * more than one throws IllegalStateException; a null service gives null, while a service with
     * no config fails the argument check.
     */
    @Nullable
    public ElementLocation findRestServiceDefinition(RestService restService, String name) {
        if (restService == null) {
            return null;
        }
        RestServiceConfig config = restService.getRestServiceConfig();

        Preconditions.checkNotNullArgument(config, "Configuration file not found for the service: " + restService.getName());

        Document document = config.getDocument();
        Element rootEl = document.getDocumentElement();

        Set<ElementLocation> found = new HashSet<>();
        for (Element serviceEl : DomUtil.getChildren(rootEl)) {
            if (name.equals(serviceEl.getAttribute("name"))) {
                found.add(new ElementLocation(config, serviceEl));
            }
        }
        if (found.size() == 1) {
            return (ElementLocation) found.toArray()[0];
        } else if (found.isEmpty()) {
            return null;
        }
        throw new IllegalStateException("Several services with the same name found");
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // All work runs under the project's app lock; only configs whose real path equals the
        // changed path are touched.
        project.getAppLock().execute(() -> {
            for (Module module : project.getModules()) {
                // Deleted configs are collected and removed after the loop, since the module's
                // config list is being iterated meanwhile.
                final Set<RestServiceConfig> toRemove = new HashSet<>();
                for (RestServiceConfig restServiceConfig : module.getRestServiceConfigs()) {
                    if (!event.getPath().equals(restServiceConfig.getRealPath()))
                        continue;
                    if (event.getType() != FileChangeEvent.Type.DELETE) {
                        // Any change other than deletion re-parses the file and reapplies every
                        // service in it.
                        reloadRestService(restServiceConfig, null);
                    } else {
                        // On deletion each service bound to this config has REST invocation
                        // denied, with a change event each, before the config itself is dropped.
                        project.getServices().stream()
                                .filter(service -> service.getRestService().getRestServiceConfig() == restServiceConfig)
                                .forEach(service -> {
                                    RestService restService = service.getRestService();
                                    RestServiceChangeEvent restServiceChangeEvent = new RestServiceChangeEvent(restService, this);
                                    restService.denyRestInvocation();
                                    restServiceChangeEvent.postIfChanged(eventEngine);
                                });
                        toRemove.add(restServiceConfig);
                    }
                }
                module.getRestServiceConfigs().removeAll(toRemove);
            }
        });
    }

    @Subscribe
    public void onServiceChange(ServiceChangeEvent event) {
        Service service = event.getObject();
        // Only changes posted by ServiceLoader trigger a reload, and only this service's entries
        // are re-read; services with no config are skipped inside reloadRestService.
        if (event.getSource() instanceof ServiceLoader) {
            reloadRestService(service.getRestService().getRestServiceConfig(), service.getName());
        }
    }

    @Subscribe
    public void onServiceRemove(ServiceRemoveEvent event) {
        Service service = event.getObject();
        // Deleting a service removes its element from its config file, if it has one.
        if (service.getRestService().getRestServiceConfig() != null) {
            removeRestService(service.getRestService());
        }
    }

    public RestServiceConfig createRestServicesConfig() {
        // Returns null unless the project has a web client. The file is rendered from a template
        // with the rest-services namespace and registered on the Web module, but only in memory;
        // writeRestServicesConfig must be called afterwards to save it and add it to the property.
        if (!project.isWebClient()) {
            return null;
        }
        Map<String, Object> binding = new HashMap<>();
        binding.put("xmlNamespace_rest_services", StudioXml.getCubaNamespace(project, "rest-services-v2"));

        String xml = templateEngine.processFile("rest/rest-services.xml", binding);

        Module.Web module = project.getModule(Module.Web.class);
        String fileName = project.getRootPath() + "/rest-services.xml";
        Path restServicesConfigPath = module.getReferencePath(fileName);

        RestServiceConfig restServiceConfig = new RestServiceConfig(restServicesConfigPath, module, fileName, StudioXml.parse(xml));
        module.getRestServiceConfigs().add(restServiceConfig);
        return restServiceConfig;
    }

    public void writeRestServicesConfig(RestServiceConfig restServiceConfig) {
        fileProc.writeString(restServiceConfig.getRealPath(),
                StudioXml.print(restServiceConfig.getDocument().getDocumentElement(), project));
        // The property is updated only after the file is written, so it names a file that exists
        // on disk.
        webAppPropertiesLoader.setPropertyAndSave("cuba.rest.servicesConfig", "+" + restServiceConfig.getPath(), null);
    }
}
