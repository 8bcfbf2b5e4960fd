/*
 * Keeps the project's in-memory list of REST queries in step with the XML files named by the
 * cuba.rest.queriesConfig property of the web and portal modules, and writes edits back to those
 * files. On project load it rebuilds the list from disk; on a file change event it re-parses or
 * drops the matching config. Saves and removals find the query's element in the DOM held by its
 * ModuleXmlFile, change that DOM and rewrite the whole file. RestQueryXmlConverter handles the
 * translation between query objects and XML elements in both directions. The instance subscribes
 * to the event hub in its constructor and unsubscribes in destroy.
 */
package com.telsaria.studio.backend.restqueries;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.appprops.PropertySource;
import com.telsaria.studio.backend.appprops.ScreenProperties;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.ed.view.ElementHolder;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ExportEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GeneratorEnabledEvent;
import com.telsaria.studio.common.events.GeneratorSourceEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectLoadedEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ModuleXmlFile;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.QueryConfig;
import com.telsaria.studio.common.model.WebModule;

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

public class RestQueryManager {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private final EventHub eventBus;

    private Project project;
    private ProjectFileService fileStorage;
    private TemplateProcessor templateEngine;
    private WebAppProperties appProperties;
    /**
     * Property source read for the portal module's query configs; appProperties serves the web
     * module and is also the one saveConfig writes to.
     */
    private ScreenProperties appPropertiesCache;

    private RestQueryXmlConverter xmlConverter;

    public RestQueryManager(EventHub eventBus, Project project,
                            ProjectFileService fileStorage,
                            TemplateProcessor templateEngine,
                            WebAppProperties appProperties,
                            ScreenProperties appPropertiesCache,
                            RestQueryXmlConverter restQueryXmlConverter) {
        this.eventBus = eventBus;
        this.project = project;
        this.fileStorage = fileStorage;
        this.templateEngine = templateEngine;
        this.appProperties = appProperties;
        this.appPropertiesCache = appPropertiesCache;
        this.xmlConverter = restQueryXmlConverter;

        // Registration happens here rather than in init, so the handlers can be called as soon as
        // the constructor returns.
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
    public void onProjectLoaded(ProjectLoadedEvent e) {
        long startTime = System.currentTimeMillis();

        loadRestQueries();

        logger.debug("[perf] Rest queries loaded in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void loadRestQueries() {
        logger.debug("Loading rest queries configs");

        // Created before the list is cleared and checked with computeChanges only after both
        // modules load, so it spans the whole rebuild; the model and export events are posted only
        // when it reports changes.
        ModelEntityEvent modelEntityEvent = new ModelEntityEvent(project, this);
        project.getRestQueries().clear();

        // Web module configs load before portal ones, so web queries come first in the rebuilt
        // list.
        loadQueriesConfig(WebModule.class, appProperties);
        loadQueriesConfig(PortalModule.class, appPropertiesCache);

        modelEntityEvent.computeChanges();

        if (modelEntityEvent.hasChanges()) {
            eventBus.post(modelEntityEvent);
            eventBus.post(new ExportEvent());
        }
    }

    /**
     * Returns early when the module is absent or the property list is empty; in both cases the
     * module's existing config list is left as it was, since the clear below only runs when there
     * is something to load.
     */
    private void loadQueriesConfig(Class<? extends AbstractModule> moduleClass, PropertySource properties) {
        AbstractModule module = project.findModule(moduleClass);
        if (module == null)
            return;

        List<String> queriesConfig = properties.getList("cuba.rest.queriesConfig");
        if (queriesConfig.isEmpty()) {
            logger.debug("cuba.rest.queriesConfig is empty");
            return;
        }
        module.getRestQueryConfigs().clear();

        for (String config : queriesConfig) {
            // Blank entries in the property list are skipped instead of being resolved as paths.
            if (StringUtils.isBlank(config))
                continue;

            loadQueriesFile(module, config);
        }
    }

    /**
     * A missing file is only logged at debug level; a parse failure is posted as an ErrorEvent and
     * the file is not registered. The config is added to the module before its queries are read,
     * so a file whose queries all fail to resolve is still tracked for file change events.
     */
    private void loadQueriesFile(AbstractModule module, String queriesConfig) {
        Path fileSrcPath = module.resolveSrcPath(queriesConfig);
        if (!Files.exists(fileSrcPath)) {
            logger.debug("Resource {} not found", fileSrcPath.toString());
            return;
        }

        Document document;
        try {
            document = XmlUtils.parseXmlFile(fileSrcPath);
        } catch (LocatedException e) {
            eventBus.post(new ErrorEvent(this, e));
            return;
        }

        ModuleXmlFile configFile = new ModuleXmlFile(fileSrcPath, module, queriesConfig, document);
        module.getRestQueryConfigs().add(configFile);

        List<Element> queriesEls = DomUtil.getChildren(document.getDocumentElement(), "query");
        for (Element queryEl : queriesEls) {
            QueryConfig query = new QueryConfig();
            // The element's serialized text is kept on the query; writeQueryToXml later starts
            // from this string, so attributes and children the converter does not model survive a
            // save.
            String queryXml = XmlUtils.elementToXmlString(queryEl, project);
            query.setXml(queryXml);
            query.setRestQueryConfig(configFile);

            xmlConverter.readQueryFromXml(query, queryEl);

            // Queries whose entity attribute matches no project entity are not added to the list,
            // though their elements stay in the config document.
            if (query.getEntity() != null) {
                // Appended under the project's app lock, the same lock onFileChanged holds around
                // reloadQueriesFile.
                project.getAppLock().runLocked(() -> project.getRestQueries().add(query));
            }
        }
    }

    /**
     * Unlike loadQueriesFile, this merges the file into the existing list: queries matched by name
     * and entity are updated in place so their objects stay the same, new named ones are appended,
     * and queries of this config no longer found are removed.
     */
    private void reloadQueriesFile(AbstractModule module, ModuleXmlFile configFile) {
        if (module == null || configFile == null)
            return;
        Path fileSrcPath = configFile.getRealPath();

        Document document;
        try {
            document = XmlUtils.parseXmlFile(fileSrcPath);
        } catch (LocatedException e) {
            eventBus.post(new ErrorEvent(this, e));
            return;
        }

        ModelEntityEvent modelEntityEvent = new ModelEntityEvent(project, RestQueryManager.class);

        List<QueryConfig> addedQueries = new ArrayList<>();

        List<Element> queriesEls = DomUtil.getChildren(document.getDocumentElement(), "query");
        for (Element queryEl : queriesEls) {
            QueryConfig query = new QueryConfig();
            String queryXml = XmlUtils.elementToXmlString(queryEl, project);
            query.setXml(queryXml);
            query.setRestQueryConfig(configFile);

            xmlConverter.readQueryFromXml(query, queryEl);

            if (query.getEntity() == null)
                continue;

            // Example: the file holds query "byName" for an entity already known under that name;
            // the existing object is reused. The GeneratorEnabledEvent is built before copyFrom
            // and posted after it, and only when the parsed query differs by equals.
            QueryConfig existingQuery = project.findRestQuery(query.getName(), query.getEntity());
            if (existingQuery != null) {
                // Reassigning the config moves a query that was matched by name and entity from
                // another file onto this one.
                existingQuery.setRestQueryConfig(configFile);
                if (!existingQuery.equals(query)) {
                    GeneratorEnabledEvent  enabledEvent = new GeneratorEnabledEvent(existingQuery, this, false);
                    existingQuery.copyFrom(query);
                    enabledEvent.post(eventBus);
                }
                // Only named queries count as present; an existing query with a blank name is left
                // for the removal pass below, and a new one with a blank name is never added.
                if (StringUtils.isNotBlank(existingQuery.getName())) {
                    addedQueries.add(existingQuery);
                }
            } else {
                if (StringUtils.isNotBlank(query.getName())) {
                    project.getRestQueries().add(query);
                    addedQueries.add(query);
                }
            }
        }

        // Queries of this file that are no longer present in it
        List<QueryConfig> removedQueries = new ArrayList<>();
        // Every query still pointing at this config that was not matched in this pass is reported
        // with a GeneratorSourceEvent and then dropped from the project list.
        for (QueryConfig existigQuery : project.getRestQueriesByConfig(configFile)) {
            if (!addedQueries.contains(existigQuery)) {
                removedQueries.add(existigQuery);
                eventBus.post(new GeneratorSourceEvent(existigQuery, this));
            }
        }

        project.getRestQueries().removeAll(removedQueries);

        modelEntityEvent.post(eventBus);
    }

    /**
     * Uses the query's current name as the lookup key, so a renamed query should go through
     * applyQueryChanges instead.
     */
    public void saveQuery(QueryConfig query) {
        writeQuery(query, query.getName());
    }

    public void applyQueryChanges(QueryConfig query, ChangeTracker changeTracker) {
        // Example: renaming "a" to "b" makes queryName "a", so writeQuery finds the element still
        // named "a" in the file and replaces it with XML carrying name="b".
        String queryName = changeTracker.hasChange("name") ? (String) changeTracker.getPrevious("name") : query.getName();

        // When the query moved to another file, a copy with the previous file and previous name is
        // removed, so the live query keeps its new config; writeQuery then looks in the new file
        // and appends the query if no matching element is there.
        if (changeTracker.hasChange("restQueryConfig")) {
            // Remove the query from the config file it was stored in before
            ModuleXmlFile previousConfig = (ModuleXmlFile) changeTracker.getPrevious("restQueryConfig");
            QueryConfig queryCopy = new QueryConfig().copyFrom(query);
            queryCopy.setRestQueryConfig(previousConfig);
            queryCopy.setName(queryName);

            removeQuery(queryCopy);
        }

        writeQuery(query, queryName);
    }
    /**
     * queryName is the name to search for in the file and may differ from query.getName(); null or
     * empty throws, and the query's entity must be set. writeQueryToXml refreshes query.getXml()
     * first, so the element written below reflects the current fields.
     */
    public void writeQuery(QueryConfig query, String queryName) {
        if (Strings.isNullOrEmpty(queryName))
            throw new IllegalArgumentException("REST query must have a name");

        Entity targetEntity = query.getEntity();

        xmlConverter.writeQueryToXml(query);

        ElementHolder existingQueryEl = findQueryElement(query, targetEntity.getName(), queryName);
        if (existingQueryEl != null) {
            Element queryEl = existingQueryEl.getElement();
            Element parsedQueryEl = XmlUtils.parseXmlNamespaceAware(query.getXml()).getDocumentElement();

            // The parsed element belongs to a separate Document, so it has to be imported into the
            // file's document before replaceChild can accept it.
            Node importedParsedQueryNode = queryEl.getOwnerDocument().importNode(parsedQueryEl, true);
            queryEl.getParentNode().replaceChild(importedParsedQueryNode, queryEl);

            String xmlString = XmlUtils.toXmlString(existingQueryEl.getItem().getDocument(), project);
            fileStorage.writeFile(existingQueryEl.getItem().getRealPath(), xmlString);
        } else {
            appendQuery(query);
        }
    }

    /**
     * A query without a config file is reported through a NotificationEvent instead of an
     * exception, and nothing is written.
     */
    private void appendQuery(QueryConfig query) {
        if (Strings.isNullOrEmpty(query.getName())) {
            throw new IllegalArgumentException("REST query must have a name");
        }

        ModuleXmlFile config = query.getRestQueryConfig();
        if (config == null) {
            eventBus.post(new NotificationEvent("Error writing REST query", "Missing REST queries configuration file", NotificationEvent.Type.ERROR));
            return;
        }

        Document document = config.getDocument();
        Element queryElement = XmlUtils.parseXmlNamespaceAware(query.getXml()).getDocumentElement();
        Node importedNode = document.importNode(queryElement, true);
        Element rootEl = document.getDocumentElement();
        rootEl.appendChild(importedNode);

        String xmlString = XmlUtils.toXmlString(document, project);
        fileStorage.writeFile(config.getRealPath(), xmlString);
    }

    /**
     * Matches by the query's current entity and name; when no element is found, nothing is changed
     * or written. This does not touch the project's query list.
     */
    public void removeQuery(QueryConfig query) {
        ElementHolder existingQueryEl = findQueryElement(query, query.getEntity().getName(), query.getName());
        if (existingQueryEl == null)
            return;

        Element queryEl = existingQueryEl.getElement();
        queryEl.getParentNode().removeChild(queryEl);

        String xmlString = XmlUtils.toXmlString(existingQueryEl.getItem().getDocument(), project);
        fileStorage.writeFile(existingQueryEl.getItem().getRealPath(), xmlString);
    }

    /**
     * Scans every child element of the root, not only <query> ones, for matching entity and name
     * attributes. Returns null for a null query or no match, the holder for exactly one match, and
     * throws IllegalStateException for two or more. The query must have a config file, checked by
     * Assert.
     */
    @Nullable
    public ElementHolder findQueryElement(QueryConfig query, String entityName, String queryName) {
        if (query == null)
            return null;

        ModuleXmlFile config = query.getRestQueryConfig();
        Assert.notNull(config, "Configuration file not found for the query: " + query.getName());

        Element rootEl = config.getDocument().getDocumentElement();

        Set<ElementHolder> resultQueries = new HashSet<>();
        List<Element> queriesEls = DomUtil.getChildren(rootEl);
        for (Element queryEl : queriesEls) {
            if (entityName.equals(queryEl.getAttribute("entity"))
                    && queryName.equals(queryEl.getAttribute("name"))) {
                resultQueries.add(new ElementHolder(config, queryEl));
            }
        }

        if (resultQueries.size() == 1)
            return (ElementHolder) resultQueries.toArray()[0];
        if (resultQueries.isEmpty())
            return null;

        throw new IllegalStateException("Several queries with the same class & name found");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // The whole handler runs under the app lock so reloads and deletions are not interleaved
        // with the locked appends in loadQueriesFile.
        project.getAppLock().runLocked(() -> {
            Set<QueryConfig> queriesToRemove = new HashSet<>();

            for (AbstractModule module : project.getModules()) {
                Set<ModuleXmlFile> configsToRemove = new HashSet<>();

                for (ModuleXmlFile config : module.getRestQueryConfigs()) {
                    // Configs are matched to the event by equality of their real path with the
                    // changed path.
                    if (!event.getPath().equals(config.getRealPath()))
                        continue;

                    if (event.getType() != FileChangeEvent.Type.DELETE) {
                        reloadQueriesFile(module, config);
                    } else {
                        // On delete, queries are matched to the config by identity, each is
                        // reported with a GeneratorSourceEvent, and queries and configs are
                        // collected and removed after the loops instead of during iteration over
                        // those same collections.
                        project.getRestQueries().stream()
                                .filter(queryConfig -> queryConfig.getRestQueryConfig() == config)
                                .forEach(queryConfig -> {
                                    queriesToRemove.add(queryConfig);
                                    eventBus.post(new GeneratorSourceEvent(queryConfig, this));
                                });
                        configsToRemove.add(config);
                    }
                }
                module.getRestQueryConfigs().removeAll(configsToRemove);
            }

            project.getRestQueries().removeAll(queriesToRemove);
        });
    }

    /**
     * Returns null unless the project is a web client. The new config is built from the template
     * and registered on the web module in memory only; nothing is written to disk until
     * saveConfig.
     */
    public ModuleXmlFile createDefaultConfig() {
        if (!project.isWebClient())
            return null;

        Map<String, Object> context = new HashMap<>();
        String schemaUrl = XmlUtils.schemaUrlForProject(project, "rest-queries");
        context.put("xmlNamespace_rest_queries", schemaUrl);

        String xmlString = templateEngine.renderResource("rest/rest-queries.xml", context);

        WebModule webModule = project.getModule(WebModule.class);
        // This path string becomes the config's path, which saveConfig later writes into the
        // property.
        String queriesXmlPath = project.getRootPath() + "/rest-queries.xml";

        Path fileSrcPath = webModule.resolveSrcPath(queriesXmlPath);
        ModuleXmlFile configFile = new ModuleXmlFile(fileSrcPath, webModule, queriesXmlPath, XmlUtils.parseXmlNamespaceAware(xmlString));
        webModule.getRestQueryConfigs().add(configFile);
        return configFile;
    }

    public void saveConfig(ModuleXmlFile restQueriesConfig) {
        fileStorage.writeFile(restQueriesConfig.getRealPath(), XmlUtils.elementToXmlString(restQueriesConfig.getDocument().getDocumentElement(), project));
        // The value is written with a leading "+" before the config's path.
        appProperties.setProperty("cuba.rest.queriesConfig", "+" + restQueriesConfig.getPath(), null);
    }

    /**
     * removeQuery rewrites the query's file once per query and does not change the project list,
     * so iterating it with forEach is fine; the list is cleared afterwards.
     */
    public void removeAllQueries() {
        project.getRestQueries().forEach(this::removeQuery);
        project.getRestQueries().clear();
    }
}
