/*
 * Keeps the project's list of REST queries in step with the query XML files named by the
 * cuba.rest.queriesConfig property of the web and portal modules. A full load runs on every
 * ViewsLoadedEvent: it clears the project list, rebuilds it from each listed file, and then posts
 * the change and loaded events. A file change event for a known config path either reparses that
 * file and merges the result into the existing query objects, or, on delete, drops that file's
 * queries and config. The write and remove methods edit the DOM held by a RestQueryConfig, find a
 * query element by its entity and name attributes, and write the whole document back through
 * FileProc.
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
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RestQueriesLoadedEvent;
import com.telsaria.studio.common.events.RestQueryChangeEvent;
import com.telsaria.studio.common.events.RestQueryRemoveEvent;
import com.telsaria.studio.common.events.ViewsLoadedEvent;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfig;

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

public class RestQueryLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final EventEngine eventEngine;

    private Project project;
    private FileProc fileProc;
    private TemplateEngine templateEngine;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private PortalAppPropertiesLoader portalAppPropertiesLoader;
    private RestQueryXmlParser restQueryXmlParser;

    public RestQueryLoader(EventEngine eventEngine, Project project, FileProc fileProc,
                           TemplateEngine templateEngine, WebAppPropertiesLoader webAppPropertiesLoader,
                           PortalAppPropertiesLoader portalAppPropertiesLoader, RestQueryXmlParser restQueryXmlParser) {
        this.eventEngine = eventEngine;
        this.project = project;
        this.fileProc = fileProc;
        this.templateEngine = templateEngine;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.restQueryXmlParser = restQueryXmlParser;
        // Registration happens in the constructor, so the subscriber methods can receive events
        // before init runs; stop is the only place that unregisters.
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
    public void onViewsLoaded(ViewsLoadedEvent event) {
        long start = System.currentTimeMillis();
        load();
        log.debug("[perf] Rest queries loaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    private void load() {
        log.debug("Loading rest queries configs");

        // Created before the list is cleared and reloaded; collectChanges and hasChanges below
        // then decide whether it is posted.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.getRestQueries().clear();

        // Web first, then portal; queries from both modules end up in the single project list.
        loadQueries(Module.Web.class, webAppPropertiesLoader);
        loadQueries(Module.Portal.class, portalAppPropertiesLoader);

        event.collectChanges();
        // When the reload changed nothing, no change event is posted; the loaded event always is.
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
        eventEngine.post(new RestQueriesLoadedEvent());
    }

    private void loadQueries(Class<? extends Module> moduleClass,
                             AbstractAppPropertiesLoader appPropertiesLoader) {
        // A module the project does not have is skipped entirely.
        Module module = project.getModuleOrNull(moduleClass);
        if (module == null) {
            return;
        }
        List<String> queryConfigs = appPropertiesLoader.getProperties("cuba.rest.queriesConfig");

        // Returning here comes before the clear below, so a module with an empty property keeps
        // whatever configs it already had.
        if (queryConfigs.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return;
        }
        module.getRestQueryConfigs().clear();

        for (String queryConfig : queryConfigs) {
            // Blank entries, such as those left by stray separators, are skipped rather than
            // resolved as paths.
            if (StringUtils.isBlank(queryConfig))
                continue;

            loadQueries(module, queryConfig);
        }
    }

    private void loadQueries(Module module, String queryConfigFileName) {
        // A listed file that does not exist is only logged at debug level, and no config is
        // recorded for it.
        Path configPath = module.getReferencePath(queryConfigFileName);
        if (!Files.exists(configPath)) {
            log.debug("Resource {} not found", configPath.toString());
            return;
        }

        Document document;
        try {
            // A parse error is reported as an ExceptionEvent and only this file is skipped;
            // queries from the other files still load.
            document = StudioXml.parse(configPath);
        } catch (ParseException e) {
            eventEngine.post(new ExceptionEvent(this, e));
            return;
        }

        RestQueryConfig restQueryConfig = new RestQueryConfig(configPath, module, queryConfigFileName, document);
        // The config is registered even when it holds no query elements, so onFileChange can still
        // match its path later.
        module.getRestQueryConfigs().add(restQueryConfig);

        Element rootElem = document.getDocumentElement();
        for (Element queryElem : DomUtil.getChildren(rootElem, "query")) {
            RestQuery restQuery = new RestQuery();
            restQuery.setXml(StudioXml.print(queryElem, project));
            restQuery.setRestQueryConfig(restQueryConfig);
            restQueryXmlParser.elementToAttribute(restQuery, queryElem);
            // A query whose entity the parser could not set is dropped; each kept query is added
            // under the application lock.
            if (restQuery.getEntity() != null) {
                project.getAppLock().execute(() ->
                        project.getRestQueries().add(restQuery));
            }
        }
    }

    /**
     * Merges into existing RestQuery objects instead of rebuilding the list, so objects already
     * held elsewhere stay the same instances.
     */
    private void reloadQueries(Module module, RestQueryConfig restQueryConfig) {
        if (module == null || restQueryConfig == null)
            return;

        Path configPath = restQueryConfig.getRealPath();
        Document document;
        try {
            document = StudioXml.parse(configPath);
        } catch (ParseException e) {
            eventEngine.post(new ExceptionEvent(this, e));
            return;
        }

        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, RestQueryLoader.class);
        // Collects every query still present in the file; any query of this config that is not
        // collected is removed afterwards.
        List<RestQuery> checked = new ArrayList<>();

        Element rootElem = document.getDocumentElement();
        for (Element queryElem : DomUtil.getChildren(rootElem, "query")) {
            RestQuery restQuery = new RestQuery();
            restQuery.setXml(StudioXml.print(queryElem, project));
            restQuery.setRestQueryConfig(restQueryConfig);
            restQueryXmlParser.elementToAttribute(restQuery, queryElem);
            if (restQuery.getEntity() != null) {
                // The lookup by name and entity spans the whole project, so a match that came from
                // another file is moved to this config.
                RestQuery sameQuery = project.getRestQuery(restQuery.getName(), restQuery.getEntity());
                if (sameQuery != null) {
                    sameQuery.setRestQueryConfig(restQueryConfig);
                    // Copies only when the parsed query differs, and the change event is posted
                    // only if the copy actually changed something.
                    if (!sameQuery.equals(restQuery)) {
                        RestQueryChangeEvent event = new RestQueryChangeEvent(sameQuery, this, false);
                        sameQuery.copyFrom(restQuery);
                        event.postIfChanged(eventEngine);
                    }
                    // A matched query with a blank name is not marked as checked and is therefore
                    // removed below; a new query with a blank name is never added.
                    if (StringUtils.isNotBlank(sameQuery.getName())) {
                        checked.add(sameQuery);
                    }
                } else if (StringUtils.isNotBlank(restQuery.getName())) {
                    project.getRestQueries().add(restQuery);
                    checked.add(restQuery);
                }
            }
        }

        List<RestQuery> toRemoveQueries = new ArrayList<>();
        // For example, if the file held queries a and b and now holds only a, b is missing from
        // checked, so it gets a RestQueryRemoveEvent and is removed.
        for (RestQuery restQuery : project.getRestQueries(restQueryConfig)) {
            if (!checked.contains(restQuery)) {
                toRemoveQueries.add(restQuery);
                eventEngine.post(new RestQueryRemoveEvent(restQuery, this));
            }
        }
        project.getRestQueries().removeAll(toRemoveQueries);
        projectChangeEvent.postIfChanged(eventEngine);
    }

    public void writeRestQuery(RestQuery restQuery) {
        writeRestQuery(restQuery, restQuery.getName());
    }

    public void writeRestQuery(RestQuery restQuery, Changes changes) {
        // The file still contains the element under its old name, so a rename must look it up by
        // the previous name.
        String name = changes.isChanged("name") ? (String) changes.getPrev("name") : restQuery.getName();

        // When the config changed, the element is first removed from the previous file through a
        // copy that carries the old config and old name; the write below then usually finds
        // nothing in the new file and appends there.
        if (changes.isChanged("restQueryConfig")) {
            RestQueryConfig prevConfig = (RestQueryConfig) changes.getPrev("restQueryConfig");

            RestQuery restQueryToRemove = new RestQuery().copyFrom(restQuery);
            restQueryToRemove.setRestQueryConfig(prevConfig);
            restQueryToRemove.setName(name);  // old xml name
            removeRestQuery(restQueryToRemove);
        }

        writeRestQuery(restQuery, name);
    }

    public void writeRestQuery(RestQuery restQuery, String name) {
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("REST query must have a name");
        }

        Entity entity = restQuery.getEntity();
        // Regenerates the query XML from its attributes before the lookup; the entity must be set,
        // since its name is read next.
        restQueryXmlParser.attributesToXml(restQuery);

        ElementLocation oldQueryElemLoc = findRestQueryDefinition(restQuery, entity.getName(), name);
        if (oldQueryElemLoc != null) {
            Element oldQueryElem = oldQueryElemLoc.getElement();
            Element newQueryElem = StudioXml.parse(restQuery.getXml()).getDocumentElement();
            // The new element belongs to a freshly parsed document, so it must be imported into
            // the file's document before replaceChild, which keeps its place in the file.
            Node importing = oldQueryElem.getOwnerDocument().importNode(newQueryElem, true);
            oldQueryElem.getParentNode().replaceChild(importing, oldQueryElem);
            String xml = StudioXml.print(oldQueryElemLoc.getConfig().getDocument(), project);
            fileProc.writeString(oldQueryElemLoc.getConfig().getRealPath(), xml);
        } else {
            writeNewRestQuery(restQuery);
        }
    }

    private void writeNewRestQuery(RestQuery restQuery) {
        if (Strings.isNullOrEmpty(restQuery.getName())) {
            throw new IllegalArgumentException("REST query must have a name");
        }

        RestQueryConfig restQueryConfig = restQuery.getRestQueryConfig();
        // Without a config the user gets an error notification and nothing is written.
        if (restQueryConfig == null) {
            eventEngine.post(new NotificationEvent("Error writing REST query",
                    "Missing REST queries configuration file",
                    NotificationEvent.Type.ERROR));
            return;
        }

        Document document = restQueryConfig.getDocument();

        Element newQueryElem = StudioXml.parse(restQuery.getXml()).getDocumentElement();
        Node imported = document.importNode(newQueryElem, true);
        Element queries = document.getDocumentElement();
        // A new query is always appended as the last child of the root element.
        queries.appendChild(imported);

        String xml = StudioXml.print(document, project);
        fileProc.writeString(restQueryConfig.getRealPath(), xml);
    }

    public void removeRestQuery(RestQuery restQuery) {
        // Looks up the element by the query's current name and entity; if it is not found, the
        // call does nothing.
        ElementLocation queryElementLoc = findRestQueryDefinition(
                restQuery, restQuery.getEntity().getName(), restQuery.getName());
        if (queryElementLoc == null) {
            return;
        }

        Element element = queryElementLoc.getElement();
        element.getParentNode().removeChild(element);

        String xml = StudioXml.print(queryElementLoc.getConfig().getDocument(), project);
        fileProc.writeString(queryElementLoc.getConfig().getRealPath(), xml);
    }

    @Nullable
    public ElementLocation findRestQueryDefinition(RestQuery restQuery, String entityName, String name) {
        if (restQuery == null)
            return null;

        RestQueryConfig config = restQuery.getRestQueryConfig();
        // A null query yields null, but a query without a config is an argument error.
        Preconditions.checkNotNullArgument(config,
                "Configuration file not found for the query: " + restQuery.getName());

        Document document = config.getDocument();
        Element rootEl = document.getDocumentElement();

        Set<ElementLocation> found = new HashSet<>();
        // Every child element of the root is examined, not only query elements, and a match needs
        // both the entity and name attributes to be equal.
        for (Element queryEl : DomUtil.getChildren(rootEl)) {
            if (entityName.equals(queryEl.getAttribute("entity"))
                    && name.equals(queryEl.getAttribute("name"))) {
                found.add(new ElementLocation(config, queryEl));
            }
        }

        if (found.size() == 1) {
            return (ElementLocation) found.toArray()[0];
        } else if (found.isEmpty()) {
            return null;
        } else {
            // Two elements with the same entity and name make the target ambiguous, so no write or
            // removal goes ahead.
            throw new IllegalStateException("Several queries with the same class & name found");
        }
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // The whole pass, including any reloadQueries call, runs under the application lock.
        project.getAppLock().execute(() -> {
            Set<RestQuery> queriesToRemove = new HashSet<>();

            for (Module module : project.getModules()) {
                Set<RestQueryConfig> configsToRemove = new HashSet<>();

                for (RestQueryConfig restQueryConfig : module.getRestQueryConfigs()) {
                    if (!event.getPath().equals(restQueryConfig.getRealPath())) {
                        continue;
                    }

                    // Any change type other than DELETE reparses and merges the file.
                    if (event.getType() != FileChangeEvent.Type.DELETE) {
                        reloadQueries(module, restQueryConfig);
                        continue;
                    }

                    project.getRestQueries().stream()
                            .filter(query -> query.getRestQueryConfig() == restQueryConfig)
                            .forEach(query -> {
                                queriesToRemove.add(query);
                                eventEngine.post(new RestQueryRemoveEvent(query, this));
                            });

                    // Configs are collected and removed after the loop, so the list being iterated
                    // is not changed during iteration.
                    configsToRemove.add(restQueryConfig);
                }

                module.getRestQueryConfigs().removeAll(configsToRemove);
            }

            project.getRestQueries().removeAll(queriesToRemove);
        });
    }

    /**
     * Returns null for a project without a web client; otherwise the config exists only in memory
     * until writeRestQueriesConfig writes it.
     */
    public RestQueryConfig createRestQueriesConfig() {
        if (!project.isWebClient()) {
            return null;
        }

        Map<String, Object> binding = new HashMap<>();
        binding.put("xmlNamespace_rest_queries",
                StudioXml.getCubaNamespace(project, "rest-queries"));

        String xml = templateEngine.processFile("rest/rest-queries.xml", binding);

        Module.Web module = project.getModule(Module.Web.class);
        // For example, a root path of a/b gives the file name a/b/rest-queries.xml, which is then
        // resolved through the web module.
        String fileName = project.getRootPath() + "/rest-queries.xml";
        Path restQueriesConfigPath = module.getReferencePath(fileName);
        RestQueryConfig restQueryConfig = new RestQueryConfig(
                restQueriesConfigPath, module, fileName, StudioXml.parse(xml));

        module.getRestQueryConfigs().add(restQueryConfig);
        return restQueryConfig;
    }

    public void writeRestQueriesConfig(RestQueryConfig restQueryConfig) {
        fileProc.writeString(restQueryConfig.getRealPath(),
                StudioXml.print(restQueryConfig.getDocument().getDocumentElement(), project));

        // Writes the root element's XML and then records the config path, prefixed with "+", in
        // cuba.rest.queriesConfig, the property the next full load reads.
        webAppPropertiesLoader.setPropertyAndSave("cuba.rest.queriesConfig", "+" + restQueryConfig.getPath(), null);
    }

    public void onCoreModuleRemoval() {
        // Removes each query's element from its file, which requires every query to have a config,
        // and only then clears the in-memory list.
        project.getRestQueries().forEach(this::removeRestQuery);
        project.getRestQueries().clear();
    }
}
