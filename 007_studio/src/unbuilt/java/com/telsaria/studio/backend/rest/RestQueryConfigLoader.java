/*
 * Keeps the project's REST query list in step with the XML files named by the
 * cuba.rest.queriesConfig property of the core and add-on modules. After register puts it on the
 * event bus, a successful, unrestricted app start triggers a full load: the project list is
 * cleared, each listed file is parsed, and each query element becomes a RestQuery linked to its
 * config file. A later change event for a registered file re-parses only that file, updating
 * queries matched by name, adding new ones and dropping those that vanished. XML parse failures
 * are posted as ConfigErrorEvent and not thrown.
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
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfigFile;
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
 * Loads Rest Queries.
 */
public class RestQueryConfigLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final EventBus eventBus;
    private Project project;
    private AppPropertySource appProperties;
    private GlobalViewsSource moduleProperties;
    /**
     * Fills a RestQuery from one query element; it is used for both the first load and reloads.
     */
    private RestQueryParser queryParser;

    public RestQueryConfigLoader(EventBus eventBus,
                                 Project project,
                                 AppPropertySource appProperties,
                                 GlobalViewsSource moduleProperties,
                                 RestQueryParser queryParser) {
        this.eventBus = eventBus;
        this.project = project;
        this.appProperties = appProperties;
        this.moduleProperties = moduleProperties;
        this.queryParser = queryParser;
    }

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
        // A restricted or failed start skips loading, so the project's queries stay as they were.
        if (event.isRestricted() || !event.isOk()) {
            return;
        }

        long ts = System.currentTimeMillis();
        loadRestQueries();
        log.debug("[perf] Rest queries loaded in " + (System.currentTimeMillis() - ts) + " ms");
    }

    private void loadRestQueries() {
        log.debug("Loading rest queries configs");

        // Built before the list is cleared and completed after both modules load; it is posted
        // only if hasChanges() reports a change at that point.
        ConfigChangedEvent changedEvent = new ConfigChangedEvent(project, this);

        // Clearing first makes a full load replace previously loaded queries instead of adding to
        // them.
        project.getRestQueries().clear();

        // Core queries are added before add-on ones, and each module reads the property from its
        // own source.
        loadQueryFiles(CoreModule.class, appProperties);
        loadQueryFiles(AddOnModuleConfig.class, moduleProperties);

        changedEvent.complete();
        if (changedEvent.hasChanges()) {
            eventBus.post(changedEvent);
        }
    }

    private void loadQueryFiles(Class<? extends AppModule> moduleClass, MenuConfigSource properties) {
        AppModule module = project.getModule(moduleClass);
        if (module == null) {
            return;
        }

        List<String> queriesConfig = properties.getList("cuba.rest.queriesConfig");
        // An empty property returns before the module's registered config files are cleared, so
        // they stay registered even though their queries were already removed above.
        if (queriesConfig.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return;
        }

        // Only files loaded in this pass stay registered, and onResourceChanged watches only
        // registered files.
        module.getRestQueryConfigs().clear();

        for (String path : queriesConfig) {
            if (StringUtils.isBlank(path))
                continue;

            loadQueryFile(module, path);
        }
    }

    private void loadQueryFile(final AppModule module, String file) {
        Path fullPath = module.resolvePath(file);
        // A missing file is only logged and never registered, so later changes to it trigger no
        // reload.
        if (!Files.exists(fullPath)) {
            log.debug("Resource {} not found", fullPath.toString());
            return;
        }

        RestQueryConfigFile config = new RestQueryConfigFile(module, file);

        Document xml;
        try {
            xml = ViewXmlUtils.parseXml(fullPath);
        } catch (XmlParseException e) {
            eventBus.post(new ConfigErrorEvent(this, e));
            return;
        }

        // Registered only after a successful parse, so a file that failed to parse is ignored by
        // onResourceChanged until the next full load.
        module.getRestQueryConfigs().add(config);

        List<Element> queryElements = DomUtil.getChildren(xml.getDocumentElement(), "query");
        for (Element queryElement : queryElements) {
            final RestQuery query = new RestQuery();
            query.setRestQueryConfig(config);

            queryParser.parseQuery(query, queryElement);

            // Each add runs under the project's app lock.
            project.getAppLock().runLocked(() -> project.getRestQueries().add(query));
        }
    }

    private void reloadQueryFile(AppModule module, RestQueryConfigFile config) {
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

        ConfigChangedEvent changedEvent = new ConfigChangedEvent(project, RestQueryConfigLoader.class);

        List<RestQuery> exists = new ArrayList<>();

        List<Element> queryElements = DomUtil.getChildren(xml.getDocumentElement(), "query");
        for (Element queryElement : queryElements) {
            String name = queryElement.getAttribute("name");
            // Queries are matched by config file plus name attribute, so renaming a query in the
            // XML yields a new RestQuery and the old one is removed below.
            RestQuery query = project.findRestQuery(config, name);

            if (query == null) {
                query = new RestQuery();
                query.setRestQueryConfig(config);
                project.getRestQueries().add(query);
            }

            queryParser.parseQuery(query, queryElement);

            // Only named queries count as present; for example, if a file held A and B and now
            // holds A and C, A is updated in place, C is created and B is removed.
            if (StringUtils.isNotBlank(query.getName())) {
                exists.add(query);
            }
        }

        List<RestQuery> deleted = new ArrayList<>();

        List<RestQuery> queries = project.findRestQueries(config);
        for (RestQuery query : queries) {
            if (!exists.contains(query))
                deleted.add(query);
        }

        project.getRestQueries().removeAll(deleted);

        changedEvent.fire(eventBus);
    }

    @Subscribe
    public void onResourceChanged(MenuFileChangedEvent event) {
        for (AppModule module : project.getModules()) {
            for (RestQueryConfigFile config : module.getRestQueryConfigs()) {
                if (event.getPath().equals(config.getFullPath())) {
                    // Delete events cause no reload, so queries from a deleted file stay until the
                    // next full load.
                    if ((event.getKind() != ChangeKind.DELETE)) {
                        reloadQueryFile(module, config);
                    }
                }
            }
        }
    }
}
