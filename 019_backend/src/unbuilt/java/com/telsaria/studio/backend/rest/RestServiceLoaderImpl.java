/*
 * Supplies REST service configs built from the XML files named by cuba.rest.servicesConfig in the
 * web and portal main modules, either to a callback or as a list.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.model.RestServiceConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

public class RestServiceLoaderImpl implements RestServiceLoader {
    private CubaModuleManager cubaModuleManager;

    private SearchHelper searchHelper;
    public RestServiceLoaderImpl(Project project) {
        cubaModuleManager = CubaModuleManager.getInstance(project);

        searchHelper = SearchHelper.getInstance(project);
    }

    @Override
    public void processConfigs(Processor<RestServiceConfig> processor) {
        // takeWhile stops at the first config the processor rejects; toList is the terminal step
        // that pulls the stream, and without it the processor would never be called.
        StreamEx.of(cubaModuleManager.getModuleMain(CubaModule.WEB), cubaModuleManager.getModuleMain(CubaModule.PORTAL))
                .flatCollection(module -> searchHelper.findXmlConfigFiles(module, "cuba.rest.servicesConfig", false))
                .map(RestServiceConfig::new)
                .takeWhile(processor::process)
                .toList();
    }

    @Override
    public List<RestServiceConfig> getAllConfigs() {
        List<RestServiceConfig> configs = new ArrayList<>();
        // A processor that always returns true collects every config, web configs before portal
        // ones.
        processConfigs(restServiceConfig -> {
            configs.add(restServiceConfig);
            return true;
        });

        return configs;
    }
}
