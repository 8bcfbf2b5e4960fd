/*
 * Keeps the project's REST query list in step with the XML files named by the queries setting of
 * the core and web modules. Once the menu registry is ready, every query is cleared and each
 * listed file is parsed, registering one config per parsed file and adding one query per query
 * element. A later file change for a registered config re-parses only that file, updating queries
 * in place by name, adding new ones and removing missing ones. Parse failures are posted as
 * ConfigLoadErrorEvent and leave earlier state as it was.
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
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryConfig;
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

public class RestQueriesLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    private final EventBus eventBus;
    private Project metadata;
    private ConfigReader configReader;
    private LegacyConfigReader legacyConfigReader;
    private QueryParser queryParser;

    public RestQueriesLoader(EventBus eventBus, Project metadata,
                             ConfigReader configReader,
                             LegacyConfigReader legacyConfigReader,
                             QueryParser queryParser) {
        this.eventBus = eventBus;
        this.metadata = metadata;
        this.configReader = configReader;
        this.legacyConfigReader = legacyConfigReader;
        this.queryParser = queryParser;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @Subscribe
    public void onConfigLoaded(MenuConfigRegistry registry) {
        // A registry still initializing or not ready triggers nothing, so queries load only from a
        // complete configuration.
        if (!registry.isInitializing() && registry.isReady()) {
            long startTime = System.currentTimeMillis();
            reloadQueries();
            log.debug("[perf] Rest queries loaded in " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    private void reloadQueries() {
        log.debug("Loading rest queries configs");
        // The event is created before the clear, and collectChanges runs after both modules load;
        // it is posted only when hasChanges reports true.
        ProjectSettingsChangedEvent event = new ProjectSettingsChangedEvent(metadata, this);

        metadata.getRestQueries().clear();
        // Core settings are read through configReader and web settings through legacyConfigReader;
        // a module absent from the project is skipped.
        loadQueryConfigs(CoreModule.class, configReader);
        loadQueryConfigs(WebModule.class, legacyConfigReader);

        event.collectChanges();

        if (event.hasChanges()) {
            eventBus.post(event);
        }
    }

    private void loadQueryConfigs(Class<? extends Module> moduleClass, ConfigStore configStore) {
        Module module = metadata.getModule(moduleClass);
        if (module == null)
            return;

        List<String> queriesConfig = configStore.getList("cuba.rest.queriesConfig");
        // Returning here leaves the module's config list from an earlier load in place, so
        // onFileChanged can still match those files.
        if (queriesConfig.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return;
        }

        module.getRestQueryConfigs().clear();
        for (String resource : queriesConfig) {
            // Blank entries in the setting are skipped.
            if (StringUtils.isBlank(resource))
                continue;
            loadQueryFile(module, resource);
        }
    }

    private void loadQueryFile(Module module, String resource) {
        Path path = module.resolvePath(resource);
        // A missing file is only logged; with no config registered, changes to it are not picked
        // up until the next full reload.
        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        RestQueryConfig config = new RestQueryConfig(module, resource);

        Document document;
        try {
            document = XmlUtils.parse(path);
        } catch (XmlException e) {
            // A file that fails to parse is not registered, so onFileChanged ignores it
            // afterwards.
            eventBus.post(new ConfigLoadErrorEvent(this, e));
            return;
        }

        module.getRestQueryConfigs().add(config);

        List<Element> queryElements = DomUtil.getChildren(document.getDocumentElement(), "query");
        for (Element queryElem : queryElements) {
            RestQuery query = new RestQuery();
            query.setRestQueryConfig(config);
            queryParser.parse(query, queryElem);
            // Each addition to the shared query list runs under the project's app lock.
            metadata.getAppLock().execute(() -> metadata.getRestQueries().add(query));
        }
    }

    /**
     * Reloads one registered file in place, matching queries by config and name: a file changed
     * from A, B to A, C updates A's object, adds C and removes B.
     */
    private void reloadQueryFile(Module module, RestQueryConfig config) {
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

        ProjectSettingsChangedEvent event = new ProjectSettingsChangedEvent(metadata, RestQueriesLoader.class);

        List<RestQuery> loadedQueries = new ArrayList<>();
        List<Element> queryElements = DomUtil.getChildren(document.getDocumentElement(), "query");
        for (Element queryElem : queryElements) {
            String name = queryElem.getAttribute("name");
            RestQuery query = metadata.findRestQuery(config, name);
            if (query == null) {
                query = new RestQuery();
                query.setRestQueryConfig(config);
                metadata.getRestQueries().add(query);
            }
            // Parsing an existing query replaces its fields and parameters rather than appending
            // to them.
            queryParser.parse(query, queryElem);

            // A query whose parsed name is blank stays out of loadedQueries and is dropped below
            // whenever findRestQueries returns it.
            if (StringUtils.isNotBlank(query.getName())) {
                loadedQueries.add(query);
            }
        }

        // If file is changed on a disk we need to delete obsolete queries manually
        List<RestQuery> toRemove = new ArrayList<>();
        for (RestQuery query : metadata.findRestQueries(config)) {
            if (!loadedQueries.contains(query)) {
                toRemove.add(query);
            }
        }
        metadata.getRestQueries().removeAll(toRemove);

        // No collectChanges or hasChanges check is made here before publishing.
        event.publish(eventBus);
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        for (Module module : metadata.getModules()) {
            for (RestQueryConfig config : module.getRestQueryConfigs()) {
                // A DELETE change is ignored, so queries from a deleted file remain until the next
                // full reload.
                if (event.getPath().equals(config.getFullPath())
                        && event.getChangeType() != ChangeType.DELETE) {
                    reloadQueryFile(module, config);
                }
            }
        }
    }

}
