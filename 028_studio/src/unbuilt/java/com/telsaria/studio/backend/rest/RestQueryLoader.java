/*
 * Collects REST query definitions from the XML files referenced by cuba.rest.queriesConfig. It
 * reads from two modules: the WEB main module and the PORTAL root module. loadAllQueries merges
 * both results under a read action. loadQueries maps a module to its corresponding main module,
 * finds the config files through SearchHelper, wraps each one as a RestQueryConfig and has
 * RestQueryXmlParser turn it into queries.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestQueryConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class RestQueryLoader implements ProjectComponent {
    private static Logger log = Logger.getInstance(RestQueryLoader.class);

    private final Project project;
    private final CubaModuleManager cubaModuleManager;
    private final RestQueryXmlParser queryParser;

    public RestQueryLoader(Project project,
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
        List<RestQuery> queryList = new ArrayList<>();
        // PSI and DOM reads need a read action. The results go into a list captured from the
        // enclosing method, with WEB queries first and then PORTAL queries.
        ReadAction.run(() -> {
            queryList.addAll(loadQueries(cubaModuleManager.getModuleMain(CubaModule.WEB)));
            // PORTAL is looked up by its root module, but loadQueries passes it through
            // getCorrespondingMainModule, so config files are searched in a main module in both
            // cases.
            queryList.addAll(loadQueries(cubaModuleManager.getModuleRoot(CubaModule.PORTAL)));

        });
        return queryList;
    }

    private Collection<RestQuery> loadQueries(@Nullable Module module) {
        List<RestQuery> queryList = new ArrayList<>();
        // A module that is not present adds no queries.
        if (module == null) {
            return queryList;
        }
        Module mainModule = cubaModuleManager.getCorrespondingMainModule(module);

        List<RestQueryConfig> restQueryConfigs = SearchHelper.getInstance(project)
                .findXmlConfigFiles(mainModule, "cuba.rest.queriesConfig", false)
                .stream()
                .map(RestQueryConfig::new)
                .collect(Collectors.toList());

        // If no config files are found, the method logs at debug level and returns the empty list.
        if (restQueryConfigs.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return queryList;
        }

        // Queries are appended file by file in the order the search returned the files.
        for (RestQueryConfig queryConfig : restQueryConfigs) {
            queryList.addAll(queryParser.parseQueries(queryConfig));
        }
        return queryList;
    }

}
