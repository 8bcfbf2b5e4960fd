/*
 * Finds REST service config files in the web and portal main modules and hands each one, wrapped
 * as a RestServiceConfig, to a caller-supplied processor.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.model.RestServiceConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

public class RestServiceLoader implements ProjectComponent {
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;

    public RestServiceLoader(CubaModuleManager cubaModuleManager, SearchHelper searchHelper) {
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
    }

    public static RestServiceLoader getInstance(Project project){
        return project.getComponent(RestServiceLoader.class);
    }

    public void processConfigs(Processor<RestServiceConfig> processor) {
        // Web files come before portal files. takeWhile stops the walk at the first config for
        // which the processor returns false. toList is the terminal step that makes the lazy
        // stream run at all, and its list is discarded.
        StreamEx.of(new Module[]{cubaModuleManager.getModuleMain(CubaModule.WEB),
                        cubaModuleManager.getModuleMain(CubaModule.PORTAL)})
                .flatCollection(module -> searchHelper.findXmlConfigFiles(module,
                        "cuba.rest.servicesConfig", false))
                .map(RestServiceConfig::new)
                .takeWhile(processor::process)
                .toList();
    }

    public List<RestServiceConfig> getAllConfigs(){
        List<RestServiceConfig> result = new ArrayList<>();
        // Always returns true, so every config found is collected, in the same web-then-portal
        // order.
        Processor<RestServiceConfig> processor = config -> {
            result.add(config);
            return true;
        };
        processConfigs(processor);
        return result;
    }
}
