/*
 * Collects REST query definitions for the project as a project component. loadAllQueries runs
 * under a read action and asks loadQueries for the WEB and PORTAL modules. loadQueries maps each
 * module to its main module, finds the XML files named by the cuba.rest.queriesConfig property,
 * and parses each one through RestQueryXmlParser.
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
    /**
     * Shared parser, obtained once at construction and used for every config.
     */
    private final RestQueryXmlParser queryParser;

    public RestQueryLoader(Project project) {
        this.project = project;
        cubaModuleManager = CubaModuleManager.getInstance(project);
        queryParser = RestQueryXmlParser.getInstance(project);
    }

    public static RestQueryLoader getInstance(Project project) {
        return project.getComponent(RestQueryLoader.class);
    }

    /**
     * The read action covers module lookup, file search and DOM parsing, all of which read PSI.
     * WEB results come before PORTAL results in the returned list.
     */
    public List<RestQuery> loadAllQueries() {
        ArrayList<RestQuery> queries = new ArrayList<>();
        ReadAction.run(() -> {
            queries.addAll(loadQueries(cubaModuleManager.getModuleMain(CubaModule.WEB)));
            queries.addAll(loadQueries(cubaModuleManager.getModuleRoot(CubaModule.PORTAL)));
        });
        return queries;
    }

    /**
     * A null module gives an empty, mutable list.
     */
    private Collection<RestQuery> loadQueries(@Nullable Module module) {
        List<RestQuery> queries = new ArrayList<>();
        if (module == null) {
            return queries;
        }

        // The file search always runs in the corresponding main module, whichever module was
        // passed in.
        Module correspondingMainModule = cubaModuleManager.getCorrespondingMainModule(module);
        List<RestQueryConfig> configs = SearchHelper.getInstance(project)
                .findXmlConfigFiles(correspondingMainModule, "cuba.rest.queriesConfig", false).stream()
                .map(RestQueryConfig::new)
                .collect(Collectors.toList());

        // Finding no matching config files is not an error; it is only logged at debug level.
        if (configs.isEmpty()) {
            log.debug("cuba.rest.queriesConfig is empty");
            return queries;
        }

        // Queries from all configs are concatenated in file-search order, and duplicates across
        // files are kept.
        for (RestQueryConfig config : configs) {
            queries.addAll(queryParser.parseQueries(config));
        }

        return queries;
    }

}
