/*
 * Binds REST settings from the XML files named by the cuba.rest.servicesConfig property onto the
 * project's existing service descriptors, and writes edited settings back. The files never create
 * services: each service element is matched by name to a ServiceDescriptor whose ServiceDef is
 * updated, and elements with no matching service are skipped. A start signal loads the files of
 * the web and portal modules. File-change and field events re-sync a whole file or a single
 * service. Edits regenerate a service's XML and replace, remove or append its element in the
 * in-memory document before the whole file is written.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.GlobalProperties;
import com.telsaria.studio.backend.properties.PropertySource;
import com.telsaria.studio.backend.xml.config.ConfigElement;
import com.telsaria.studio.backend.service.ServiceSourceSync;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exceptions.XmlLoadException;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.DataEvent;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.FieldNotification;
import com.telsaria.studio.common.events.FieldRequest;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.events.Severity;
import com.telsaria.studio.common.events.StartSignal;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDef;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlFileResource;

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

public class RestServicesLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final ProjectEventBus eventBus;
    private final Project project;
    private final ManagedFileOperations resourceStore;
    private final GlobalProperties globalProperties;
    private final AppProperties appProperties;
    private final RestServiceXml restServiceXmlMapper;
    private final TemplateEngine templateEngine;

    public RestServicesLoader(ProjectEventBus eventBus, Project project1, ManagedFileOperations resourceStore, GlobalProperties globalProperties,
                              AppProperties appProperties, RestServiceXml restServiceXmlMapper, TemplateEngine templateEngine) {
        this.eventBus = eventBus;
        this.project = project1;
        this.resourceStore = resourceStore;
        this.globalProperties = globalProperties;
        this.appProperties = appProperties;
        this.restServiceXmlMapper = restServiceXmlMapper;
        this.templateEngine = templateEngine;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Triggered by StartSignal; the full reload is timed and logged.
     */
    @Subscribe
    public void onRestServicesLoad(StartSignal event) {
        long startTime = System.currentTimeMillis();

        loadServices();
        log.debug("[perf] Rest services loaded in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void loadServices() {
        log.debug("Loading rest service configs");

        AnnotatedTracked modLock = new AnnotatedTracked(project, this);

        // This list is cleared, but loadService updates the descriptors found by findService and
        // does not add to it.
        project.getRestServices().clear();

        loadServicesFromConfig(WebModule.class, appProperties);
        loadServicesFromConfig(PortalModule.class, globalProperties);

        // Fired once both modules have been read.
        modLock.fire(eventBus);
    }

    /**
     * The parameter hides the field of the same name. The module's config list is cleared before
     * the emptiness check, so an empty property leaves the module with no registered service
     * files.
     */
    private void loadServicesFromConfig(Class<? extends AppModule> moduleClass, PropertySource appProperties) {
        AppModule appModule = project.findModule(moduleClass);

        if (appModule == null) {
            return;
        }

        List<String> propertyValues = appProperties.getList("cuba.rest.servicesConfig");

        // The config files registered by an earlier load are dropped before the property is read.
        appModule.getRestServiceConfigs().clear();

        if (propertyValues.isEmpty()) {
            log.debug("cuba.rest.servicesConfig is empty");
            return;
        }

        for (String propertyValue : propertyValues) {
            if (StringUtils.isBlank(propertyValue)) {
                continue;
            }
            loadServicesFile(appModule, propertyValue);
        }
    }

    /**
     * A missing file is only logged, and a parse failure is posted as an ErrorNotification; in
     * both cases the file is not registered. Otherwise each direct service child of the root goes
     * through loadService.
     */
    private void loadServicesFile(AppModule appModule, String fileName) {
        Path path = appModule.resolveSrcPath(fileName);

        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        Document doc;
        try {
            doc = XmlUtils.loadDocument(path);
        } catch (XmlLoadException e) {
            eventBus.post(new ErrorNotification(this, e));
            return;
        }
        XmlFileResource xmlResource = new XmlFileResource(path, appModule, fileName, doc);
        appModule.getRestServiceConfigs().add(xmlResource);

        List<Element> elements = DomUtil.getChildren(doc.getDocumentElement(), "service");
        for (Element el : elements) {
            loadService(xmlResource, el);
        }
    }

    // a null targetName re-reads every service of the file
    private void syncServicesFile(XmlFileResource xmlResource, @Nullable String targetName) {
        // A null resource makes the sync do nothing, as for a service that is not bound to any
        // file.
        if (xmlResource == null) {
            return;
        }

        Path path = xmlResource.getRealPath();

        Document doc;
        try {
            doc = XmlUtils.loadDocument(path);
        } catch (XmlLoadException e) {
            eventBus.post(new ErrorNotification(this, e));
            return;
        }
        // The new document replaces the resource's old one, so later element lookups and writes
        // work on the file's current content.
        xmlResource.setDocument(doc);

        // Disables the matching services bound to this file before the elements of this file are
        // applied again.
        project.getServices().stream()
                .filter(serviceDescriptor -> serviceDescriptor.getRestService().getRestServiceConfig() == xmlResource)
                .filter(serviceDescriptor -> targetName == null || targetName.equals(serviceDescriptor.getName()))
                .forEach(serviceDescriptor -> serviceDescriptor.getRestService().disableRestInvocation());

        // Services whose element has gone from the file stay disabled, because only elements still
        // present are applied again. Example: with targetName orders, only the descriptor named
        // orders is disabled and only the elements named orders are reloaded.
        DomUtil.getChildren(doc.getDocumentElement(), "service")
                .stream().filter(el -> targetName == null || targetName.equals(el.getAttribute("name")))
                .forEach(el -> loadService(xmlResource, el));
    }

    /**
     * Elements naming an unknown service are ignored. The DataEvent is built before the ServiceDef
     * changes and fired after them; the XML text, the methods and the config link all come from
     * this element.
     */
    private void loadService(XmlFileResource xmlResource, Element el) {
        String name = el.getAttribute("name");
        ServiceDescriptor target = project.findService(name);

        if (target == null) {
            return;
        }

        ServiceDef existingData = target.getRestService();

        DataEvent tracked = new DataEvent(existingData, this);
        String xmlSnippet = XmlUtils.toXml(el, project);
        existingData.setXml(xmlSnippet);
        restServiceXmlMapper.applyRestMethods(existingData, el);
        existingData.setRestServiceConfig(xmlResource);
        tracked.fire(eventBus);
    }

    /**
     * The element is found under the name taken from the change set when the name changed,
     * otherwise under the current name. A non-null previous config causes a copy bound to that
     * file to be removed from it. The service is saved only when it is still bound to a config
     * file.
     */
    public void applyServiceChanges(ServiceDef serviceDef, ChangeSet changes) {
        String targetName = null;
        if (changes.hasChange("name")) {
            targetName = (String) changes.getValue("name");
        } else {
            targetName = serviceDef.getName();
        }

        if (changes.hasChange("restServiceConfig")) {
            XmlFileResource prevConfig = (XmlFileResource) changes.getValue("restServiceConfig");
            if (prevConfig != null) {
                ServiceDef prevData = new ServiceDef().copyFrom(serviceDef);
                prevData.setRestServiceConfig(prevConfig);
                prevData.setName(targetName);
                removeService(prevData);
            }
        }

        if (serviceDef.getRestServiceConfig() != null) {
            saveService(serviceDef, targetName);
        }
    }

    /**
     * Nothing is written when no element has that name. Otherwise the element is detached from the
     * in-memory document and the whole file is rewritten.
     */
    public void removeService(ServiceDef serviceDef) {
        String serviceName = serviceDef.getName();

        ConfigElement configElement = findServiceElement(serviceDef, serviceName);

        if (configElement == null) {
            return;
        }

        Element targetElement = configElement.getElement();

        Node parent = targetElement.getParentNode();
        parent.removeChild(targetElement);

        String xmlService = XmlUtils.toXml(
                configElement.getConfig().getDocument(), project);

        resourceStore.writeFile(configElement.getConfig().getRealPath(), xmlService);
    }

    /**
     * Throws when the target name is null or empty. writeRestXml regenerates the XML first. Blank
     * XML leaves nothing to store, so the service's element is removed from the file instead.
     */
    private void saveService(ServiceDef serviceDef, String targetName) {
        if (Strings.isNullOrEmpty(targetName)) {
            throw new IllegalArgumentException("REST service must have a name");
        }

        restServiceXmlMapper.writeRestXml(serviceDef);

        if (StringUtils.isBlank(serviceDef.getXml())) {
            ServiceDef prevData = new ServiceDef().copyFrom(serviceDef);
            prevData.setRestServiceConfig(serviceDef.getRestServiceConfig());
            prevData.setName(targetName);
            removeService(prevData);
            return;
        }

        ConfigElement configElement = findServiceElement(serviceDef, targetName);
        if (configElement != null) {
            Element targetElement = configElement.getElement();

            // Imported because a DOM node can only be inserted into the document that owns it.
            Element newElement = XmlUtils.parseDocument(serviceDef.getXml()).getDocumentElement();
            Node importedElement = targetElement.getOwnerDocument().importNode(newElement, true);

            targetElement.getParentNode().replaceChild(importedElement, targetElement);

            String xmlService = XmlUtils.toXml(configElement.getConfig().getDocument(), project);
            resourceStore.writeFile(configElement.getConfig().getRealPath(), xmlService);
        } else {
            // appendService checks the definition's own name, not targetName.
            appendService(serviceDef);
        }
    }

    private void appendService(ServiceDef serviceDef) {
        if (Strings.isNullOrEmpty(serviceDef.getName())) {
            throw new IllegalArgumentException("REST service must have a name");
        }

        XmlFileResource serviceConfig = serviceDef.getRestServiceConfig();
        // Without a config nothing is written, and the failure is reported as an error Notice.
        if (serviceConfig == null) {
            eventBus.post(new Notice("Error writing REST service",
                    "Missing REST services configuration file", Severity.ERROR));
            return;
        }

        Document document = serviceConfig.getDocument();
        Node importedElement = document.importNode(
                XmlUtils.parseDocument(serviceDef.getXml()).getDocumentElement(), true);

        document.getDocumentElement().appendChild(importedElement);

        String xmlService = XmlUtils.toXml(document, project);
        resourceStore.writeFile(serviceConfig.getRealPath(), xmlService);
    }

    /**
     * Returns null for a null definition and throws when its config is null. Any direct child of
     * the root with a matching name attribute counts, whatever its tag. One match is returned,
     * none gives null, and more than one throws IllegalStateException.
     */
    @Nullable
    public ConfigElement findServiceElement(ServiceDef serviceDef, String serviceName) {
        if (serviceDef == null) {
            return null;
        }

        XmlFileResource serviceConfig = serviceDef.getRestServiceConfig();
        Checks.checkNotNull(serviceConfig, "Configuration file not found for the service: " + serviceDef.getName());

        Element servicesElement = serviceConfig.getDocument().getDocumentElement();

        Set<ConfigElement> elements = new HashSet<>();

        List<Element> serviceElements = DomUtil.getChildren(servicesElement);

        for (Element serviceElement : serviceElements) {
            if (serviceName.equals(serviceElement.getAttribute("name"))) {
                ConfigElement configElement = new ConfigElement(serviceConfig, serviceElement);
                elements.add(configElement);
            }
        }

        if (elements.size() == 1) {
            return (ConfigElement) elements.toArray()[0];
        } else if (elements.isEmpty()) {
            return null;
        } else {
            throw new IllegalStateException("Several services with the same name found");
        }
    }

    /**
     * Runs under the app lock. A change other than a delete to a registered file re-syncs all of
     * its services. A delete disables each service bound to that resource object, with a DataEvent
     * around each one. The resource is unregistered after the inner loop, so the list is not
     * changed while it is iterated.
     */
    @Subscribe
    public void onConfigFileChanged(FileChangeEvent event) {
        project.getAppLock().execute(() -> {
            for (AppModule appModule : project.getModules()) {
                Set<XmlFileResource> servicesForDelete = new HashSet<>();
                for (XmlFileResource xmlResource : appModule.getRestServiceConfigs()) {
                    if (!event.getPath().equals(xmlResource.getRealPath())) {
                        continue;
                    }

                    if (event.getType() != FileChangeType.DELETE) {
                        syncServicesFile(xmlResource, null);
                    } else {
                        project.getServices().stream().filter(serviceDescriptor -> serviceDescriptor.getRestService().getRestServiceConfig() == xmlResource)
                                .forEach(serviceDescriptor -> {
                                    ServiceDef serviceDef = serviceDescriptor.getRestService();

                                    DataEvent tracked = new DataEvent(serviceDef, this);

                                    serviceDef.disableRestInvocation();

                                    tracked.fire(eventBus);
                                });

                        servicesForDelete.add(xmlResource);
                    }
                }

                appModule.getRestServiceConfigs().removeAll(servicesForDelete);
            }
        });
    }

    /**
     * Acts only when the request's source is a ServiceSourceSync; then only that service's element
     * is re-read from its config file.
     */
    @Subscribe
    public void onServiceSync(FieldRequest fieldRequest) {
        ServiceDescriptor serviceDescriptor = fieldRequest.getService();

        if (fieldRequest.getSource() instanceof ServiceSourceSync) {
            XmlFileResource xmlResource = serviceDescriptor.getRestService().getRestServiceConfig();
            syncServicesFile(xmlResource, serviceDescriptor.getName());
        }
    }

    /**
     * Any FieldNotification for a service bound to a config file removes the service's element
     * from that file and rewrites the file. The ServiceDef keeps its config link.
     */
    @Subscribe
    public void onServiceUpdate(FieldNotification fieldNotification) {
        ServiceDescriptor serviceDescriptor = fieldNotification.getService();
        ServiceDef serviceDef = serviceDescriptor.getRestService();

        if (serviceDef.getRestServiceConfig() != null) {
            removeService(serviceDef);
        }
    }

    /**
     * Renders the template with the rest-services-v2 namespace and registers a resource on the web
     * module as rest-services.xml under the project root. Nothing is written here;
     * saveServicesConfig writes the file.
     */
    public XmlFileResource createServicesConfig() {
        Map<String, Object> model = new HashMap<>();
        model.put("xmlNamespace_rest_services", XmlUtils.getNamespace(project, "rest-services-v2"));

        String restServicesXml = templateEngine.render("rest/rest-services.xml", model);

        WebModule appModule = project.getModule(WebModule.class);

        String relativePath = project.getRootPath() + "/rest-services.xml";
        Path servicesXmlPath = appModule.resolveSrcPath(relativePath);
        XmlFileResource xmlResource = new XmlFileResource(servicesXmlPath, appModule, relativePath,
                XmlUtils.parseDocument(restServicesXml));

        appModule.getRestServiceConfigs().add(xmlResource);

        return xmlResource;
    }

    /**
     * Writes the document to disk, then records the resource path with a leading plus sign in
     * cuba.rest.servicesConfig.
     */
    public void saveServicesConfig(XmlFileResource xmlResource) {
        Document configDocument = xmlResource.getDocument();

        String xmlConfig = XmlUtils.toXml(configDocument.getDocumentElement(), project);

        resourceStore.writeFile(xmlResource.getRealPath(), xmlConfig);

        appProperties.setProperty("cuba.rest.servicesConfig",
                "+" + xmlResource.getPath(), null);
    }
}
