/*
 * Keeps the project's REST query list in step with the XML files named by the
 * cuba.rest.queriesConfig property, and writes edited queries back to those files. A load event
 * clears the list and rebuilds it from the files of the web and portal modules. A file-change
 * event re-reads the changed file or drops the queries of a deleted one. For a write, the mapper
 * regenerates the query's XML, the matching element in the in-memory document of the config file
 * is replaced, removed or appended, and then the whole document is written. Each QueryDef keeps a
 * reference to the XmlResource it came from, and that reference links queries to files.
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
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exceptions.XmlLoadException;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.ExitSignal;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.NullStub;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.events.Severity;
import com.telsaria.studio.common.events.ViewChangeRequest;
import com.telsaria.studio.common.events.ViewSourceHolder;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.QueryDef;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

public class RestQueriesLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final ProjectEventBus eventBus;
    private Project project;
    private ManagedFileOperations resourceStore;
    private TemplateEngine templateEngine;
    private AppProperties appProperties;
    private GlobalProperties globalProperties;
    private RestQueryXmlMapper queryXmlMapper;

    public RestQueriesLoader(ProjectEventBus eventBus, Project project, ManagedFileOperations resourceStore,
                             TemplateEngine templateEngine, AppProperties appProperties,
                             GlobalProperties globalProperties, RestQueryXmlMapper queryXmlMapper) {
        this.eventBus = eventBus;
        this.project = project;
        this.resourceStore = resourceStore;
        this.templateEngine = templateEngine;
        this.appProperties = appProperties;
        this.globalProperties = globalProperties;
        this.queryXmlMapper = queryXmlMapper;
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
     * A NullStub event triggers a full reload; the time it takes is only logged.
     */
    @Subscribe
    public void onRestQueriesLoad(NullStub event) {
        long startTime = System.currentTimeMillis();

        loadQueries();
        log.debug("[perf] Rest queries loaded in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void loadQueries() {
        log.debug("Loading rest queries configs");

        // Created before the list is cleared and completed after both modules are read, so it
        // covers the whole reload.
        AnnotatedTracked modLock = new AnnotatedTracked(project, this);

        project.getRestQueries().clear();

        // The web module reads the app properties and the portal module reads the global
        // properties. A module missing from the project is skipped.
        loadQueriesFromConfig(WebModule.class, appProperties);

        loadQueriesFromConfig(PortalModule.class, globalProperties);

        // changes are only announced when loading actually modified the project
        modLock.complete();
        if (modLock.hasChanges()) {
            eventBus.post(modLock);
            eventBus.post(new ExitSignal());
        }
    }

    /**
     * The parameter hides the field of the same name, so each call reads the source passed in.
     * When the property is empty, the method returns before the module's config list is cleared,
     * so its earlier entries stay.
     */
    private void loadQueriesFromConfig(Class<? extends AppModule> moduleClass, PropertySource appProperties) {
        AppModule appModule = project.findModule(moduleClass);

        if (appModule == null) {
            return;
        }

        List<String> propertyValues = appProperties.getList("cuba.rest.queriesConfig");

        if (propertyValues.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return;
        }
        appModule.getRestQueryConfigs().clear();

        for (String propertyValue : propertyValues) {
            if (StringUtils.isBlank(propertyValue)) {
                continue;
            }
            loadQueriesFile(appModule, propertyValue);
        }
    }

    /**
     * The file name is resolved against the module's source path. A missing file is only logged. A
     * parse failure is posted as an ErrorNotification, and then the file is neither registered nor
     * read. Later writes edit the parsed document kept in the XmlResource.
     */
    private void loadQueriesFile(AppModule appModule, String fileName) {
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
        XmlResource xmlResource = new XmlResource(path, appModule, fileName, doc);
        appModule.getRestQueryConfigs().add(xmlResource);

        // Reads only the direct query children of the root. Each one keeps its own XML text and a
        // link to the resource before the mapper fills in its fields.
        List<Element> elements = DomUtil.getChildren(doc.getDocumentElement(), "query");

        for (Element el : elements) {
            QueryDef def = new QueryDef();
            String xmlSnippet = XmlUtils.toXml(el, project);
            def.setXml(xmlSnippet);
            def.setRestQueryConfig(xmlResource);
            queryXmlMapper.readQuery(def, el);
            project.getAppLock().execute(() -> project.getRestQueries().add(def));
        }
    }

    /**
     * Rebuilds one file's queries from its content on disk, matching each element to an existing
     * query by name and entity. Example: the project held A and B from this file, and the file now
     * holds a changed A and a new C. A is updated in place, C is added, and B is removed with a
     * ViewSourceHolder posted for it.
     */
    private void syncQueriesFile(AppModule appModule, XmlResource xmlResource) {
        if (appModule == null || xmlResource == null) {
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

        AnnotatedTracked modLock = new AnnotatedTracked(project, RestQueriesLoader.class);

        List<Element> elements = DomUtil.getChildren(doc.getDocumentElement(), "query");
        List<QueryDef> actualCollection = new ArrayList<>();

        for (Element element : elements) {
            QueryDef def = new QueryDef();
            String xmlSnippet = XmlUtils.toXml(element, project);
            def.setXml(xmlSnippet);
            def.setRestQueryConfig(xmlResource);
            queryXmlMapper.readQuery(def, element);

            QueryDef target = project.findRestQuery(def.getName(), def.getEntity());

            if (target != null) {
                target.setRestQueryConfig(xmlResource);

                // The ViewChangeRequest is built before copyFrom and fired after it; equal
                // definitions get no event.
                if (!target.equals(def)) {
                    ViewChangeRequest tracked = new ViewChangeRequest(target, this, false);
                    target.copyFrom(def);
                    tracked.fire(eventBus);

                }

                // A matched query with a blank name stays out of the kept list, so it is removed
                // below. A new query with a blank name is never added.
                if (StringUtils.isNotBlank(target.getName())) {
                    actualCollection.add(target);
                }

            } else {
                if (StringUtils.isNotBlank(def.getName())) {
                    project.getRestQueries().add(def);
                    actualCollection.add(def);
                }
            }
        }

        // queries of this file that are no longer present in it
        List<QueryDef> invalid = new ArrayList<>();

        List<QueryDef> queries = project.findRestQueries(xmlResource);

        for (QueryDef target : queries) {
            if (!actualCollection.contains(target)) {
                invalid.add(target);
                eventBus.post(new ViewSourceHolder(target, this));
            }
        }

        project.getRestQueries().removeAll(invalid);

        modLock.fire(eventBus);
    }

    public void saveQuery(QueryDef queryDef) {
        writeQuery(queryDef, queryDef.getName());
    }

    /**
     * The element is found under the name taken from the change set when the name changed,
     * otherwise under the definition's name. When the config changed, a copy bound to the file
     * recorded in the change set is removed from that file first. The query is then written to the
     * file the definition now points at.
     */
    public void applyQueryChanges(QueryDef queryDef, ChangeSet changes) {
        String targetName = null;

        if (changes.hasChange("name")) {
            targetName = (String) changes.getValue("name");
        } else {
            targetName = queryDef.getName();
        }

        if (changes.hasChange("restQueryConfig")) {
            XmlResource restQueryConfig = (XmlResource) changes.getValue("restQueryConfig");
            // A copy is used, so the live definition keeps its current config and name.
            QueryDef previousData = new QueryDef().copyFrom(queryDef);
            previousData.setRestQueryConfig(restQueryConfig);
            previousData.setName(targetName);
            removeQuery(previousData);
        }

        writeQuery(queryDef, targetName);
    }

    /**
     * Throws when the target name is null or empty. The entity must be non-null because its name
     * is read. An element with the same entity and target name is replaced; if there is none, the
     * query is appended under its own name.
     */
    public void writeQuery(QueryDef queryDef, String targetName) {
        if (Strings.isNullOrEmpty(targetName)) {
            throw new IllegalArgumentException("REST query must have a name");
        }

        Entity entity = queryDef.getEntity();

        queryXmlMapper.updateXml(queryDef);

        ConfigElement configElement = findQueryElement(queryDef, entity.getName(), targetName);
        if (configElement != null) {
            Element targetElement = configElement.getElement();

            Element newElement = XmlUtils.parseDocument(queryDef.getXml()).getDocumentElement();
            // The parsed element belongs to its own document, and DOM needs it imported into the
            // config document before it can be inserted there.
            Node importedElement = targetElement.getOwnerDocument().importNode(newElement, true);

            targetElement.getParentNode().replaceChild(importedElement, targetElement);

            // The whole config document is written, not only the changed element.
            String xmlView = XmlUtils.toXml(configElement.getConfig().getDocument(), project);
            resourceStore.writeFile(configElement.getConfig().getRealPath(), xmlView);
        } else {
            appendQuery(queryDef);
        }
    }

    private void appendQuery(QueryDef queryDef) {
        if (Strings.isNullOrEmpty(queryDef.getName())) {
            throw new IllegalArgumentException("REST query must have a name");
        }

        XmlResource queryConfig = queryDef.getRestQueryConfig();
        // Without a config file nothing is written, and the error reaches the user as a Notice.
        if (queryConfig == null) {
            eventBus.post(new Notice("Error writing REST query",
                    "Missing REST queries configuration file", Severity.ERROR));
            return;
        }

        Document document = queryConfig.getDocument();
        Node importedElement = document.importNode(
                XmlUtils.parseDocument(queryDef.getXml()).getDocumentElement(), true);

        document.getDocumentElement().appendChild(importedElement);

        String xmlQuery = XmlUtils.toXml(document, project);
        resourceStore.writeFile(queryConfig.getRealPath(), xmlQuery);
    }

    /**
     * Nothing is written when no element matches. Otherwise the element is detached from the
     * in-memory document and the whole file is rewritten.
     */
    public void removeQuery(QueryDef queryDef) {
        Entity entity = queryDef.getEntity();
        String queryName = queryDef.getName();

        ConfigElement configElement = findQueryElement(queryDef, entity.getName(), queryName);

        if (configElement == null) {
            return;
        }

        Element targetElement = configElement.getElement();

        Node parent = targetElement.getParentNode();
        parent.removeChild(targetElement);

        String xmlView = XmlUtils.toXml(
                configElement.getConfig().getDocument(), project);

        resourceStore.writeFile(configElement.getConfig().getRealPath(), xmlView);
    }

    /**
     * Returns null for a null definition and throws when its config is null. Every direct child of
     * the root is checked, whatever its tag, against both the entity and name attributes. One
     * match is returned and none gives null; two matching elements, for example two with entity X
     * and name all, raise IllegalStateException.
     */
    @Nullable
    public ConfigElement findQueryElement(QueryDef queryDef, String entityName, String queryName) {
        if (queryDef == null) {
            return null;
        }

        XmlResource queryConfig = queryDef.getRestQueryConfig();
        Checks.checkNotNull(queryConfig, "Configuration file not found for the query: " + queryDef.getName());

        Element queriesElement = queryConfig.getDocument().getDocumentElement();

        Set<ConfigElement> elements = new HashSet<>();

        List<Element> queryElements = DomUtil.getChildren(queriesElement);

        for (Element queryElement : queryElements) {
            if (entityName.equals(queryElement.getAttribute("entity")) &&
                    queryName.equals(queryElement.getAttribute("name"))) {
                ConfigElement configElement = new ConfigElement(queryConfig, queryElement);
                elements.add(configElement);
            }
        }

        if (elements.size() == 1) {
            return (ConfigElement) elements.toArray()[0];
        } else if (elements.isEmpty()) {
            return null;
        } else {
            throw new IllegalStateException("Several queries with the same class & name found");
        }
    }

    /**
     * Runs under the app lock and touches only configs whose real path equals the event's path. A
     * change other than a delete re-syncs that file. A delete drops every query bound to that
     * exact resource object and unregisters the resource. Removals are collected and applied after
     * the loops, so no collection changes while it is being iterated.
     */
    @Subscribe
    public void onConfigFileChanged(FileChangeEvent event) {
        project.getAppLock().execute(() -> {
            Set<QueryDef> forDelete = new HashSet<>();

            for (AppModule appModule : project.getModules()) {
                Set<XmlResource> resourceForDelete = new HashSet<>();
                for (XmlResource xmlResource : appModule.getRestQueryConfigs()) {
                    if (!event.getPath().equals(xmlResource.getRealPath())) {
                        continue;
                    }

                    if (event.getType() != FileChangeType.DELETE) {
                        syncQueriesFile(appModule, xmlResource);
                    } else {

                        // Queries are matched by reference to the resource object, not by path.
                        project.getRestQueries().stream().filter(queryDef -> queryDef.getRestQueryConfig() == xmlResource)
                                .forEach(queryDef -> {
                                    forDelete.add(queryDef);
                                    eventBus.post(new ViewSourceHolder(queryDef, this));
                                });

                        resourceForDelete.add(xmlResource);
                    }
                }
                appModule.getRestQueryConfigs().removeAll(resourceForDelete);
            }

            project.getRestQueries().removeAll(forDelete);
        });
    }

    /**
     * Renders the template with the project's rest-queries namespace and registers the result on
     * the web module as rest-queries.xml under the project root path. Nothing is written to disk
     * here; saveQueriesConfig writes the file.
     */
    public XmlResource createQueriesConfig() {
        Map<String, Object> model = new HashMap<>();
        model.put("xmlNamespace_rest_queries", XmlUtils.getNamespace(project, "rest-queries"));

        String restQueriesXml = templateEngine.render("rest/rest-queries.xml", model);

        WebModule appModule = project.getModule(WebModule.class);
        String relativePath = project.getRootPath() + "/rest-queries.xml";
        Path queriesXmlPath = appModule.resolveSrcPath(relativePath);
        XmlResource xmlResource = new XmlResource(queriesXmlPath, appModule, relativePath,
                XmlUtils.parseDocument(restQueriesXml));

        appModule.getRestQueryConfigs().add(xmlResource);

        return xmlResource;
    }

    /**
     * Writes the document to the resource's real path, then sets cuba.rest.queriesConfig to the
     * resource path with a leading plus sign.
     */
    public void saveQueriesConfig(XmlResource xmlResource) {
        Document configDocument = xmlResource.getDocument();

        String xmlConfig = XmlUtils.toXml(configDocument.getDocumentElement(), project);

        resourceStore.writeFile(xmlResource.getRealPath(), xmlConfig);

        appProperties.setProperty("cuba.rest.queriesConfig",
                "+" + xmlResource.getPath(), null);
    }
}
