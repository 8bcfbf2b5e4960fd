/*
 * Collects REST query definitions from the project's web and portal modules. Queries are gathered
 * under one read action. For each module, the corresponding main module is searched for XML files
 * named by the cuba.rest.queriesConfig property, and each file is wrapped in a RestQueryConfig.
 * The injected parser turns each config into queries, which are appended in file order. A missing
 * module or a module with no config files contributes nothing, so the result may be empty but is
 * never null.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestQueryConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestQueryLoader implements ProjectComponent {
    private static Logger log = LoggerFactory.getLogger(RestQueryLoader.class);

    private final Project project;
    private final CubaModuleManager cubaModuleManager;
    private final RestQueryXmlParser queryParser;

    public RestQueryLoader(
            Project project,
            CubaModuleManager cubaModuleManager,
            RestQueryXmlParser queryParser) {
        this.project = project;
        this.cubaModuleManager = cubaModuleManager;
        this.queryParser = queryParser;
    }

    public static RestQueryLoader getInstance(Project project) {
        return project.getComponent(RestQueryLoader.class);
    }

    public List<RestQuery> loadAllQueries() {
        List<RestQuery> queries = new ArrayList<>();
        // The lambda fills the local list, so the list is complete only once runReadAction
        // returns; web queries come before portal ones.
        ApplicationManager.getApplication().runReadAction(() -> {
            queries.addAll(loadQueries(cubaModuleManager.getModuleMain(CubaModule.WEB)));
            queries.addAll(loadQueries(cubaModuleManager.getModuleRoot(CubaModule.PORTAL)));
        });
        return queries;
    }

    private Collection<RestQuery> loadQueries(@Nullable Module module) {
        List<RestQuery> result = new ArrayList<>();
        if (module == null) {
            return result;
        }
        // The web module is looked up as its main module and the portal one as its root; both are
        // mapped back here to the main module before the search.
        Module mainModule = cubaModuleManager.getCorrespondingMainModule(module);
        List<RestQueryConfig> configs = SearchHelper.getInstance(project)
                .findXmlConfigFiles(mainModule, "cuba.rest.queriesConfig", false)
                .stream().map(RestQueryConfig::new)
                .collect(Collectors.toList());
        if (configs.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return result;
        }

        for (RestQueryConfig config : configs) {
            Collection<RestQuery> queries = queryParser.parseQueries(config);
            result.addAll(queries);
        }

        return result;
    }
}
