/*
 * Locates REST services config files in the main WEB and PORTAL modules and hands each one,
 * wrapped as a RestServiceConfig, to a caller's processor. getAllConfigs is built on
 * processConfigs with a processor that keeps every config it receives.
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
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
    }

    @Override
    public void processConfigs(Processor<RestServiceConfig> processor) {
        // Files are found through each module's cuba.rest.servicesConfig property, WEB first and
        // then PORTAL. takeWhile stops as soon as the processor returns false. The final toList
        // only drives the lazy stream, and its result is discarded.
        StreamEx.of(cubaModuleManager.getModuleMain(CubaModule.WEB), cubaModuleManager.getModuleMain(CubaModule.PORTAL))
                .flatCollection(module -> {
                    return searchHelper.findXmlConfigFiles(module, "cuba.rest.servicesConfig", false);
                })
                .map(RestServiceConfig::new)
                .takeWhile(processor::process)
                .toList();
    }

    @Override
    public List<RestServiceConfig> getAllConfigs() {
        ArrayList<RestServiceConfig> configs = new ArrayList<>();
        // Returning true keeps the stream going, so configs from both modules are collected in
        // search order.
        processConfigs(config -> {
            configs.add(config);
            return true;
        });
        return configs;
    }
}
