/*
 * Finds the REST service configuration files referenced by cuba.rest.servicesConfig in the WEB and
 * PORTAL main modules. Each file is wrapped as a RestServiceConfig and passed to a Processor.
 * getAllConfigs reuses processConfigs with a processor that always returns true, so it gathers
 * every config.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.model.RestServiceConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

public class RestServiceLoaderImpl implements RestServiceLoader {
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;

    public RestServiceLoaderImpl(CubaModuleManager cubaModuleManager, SearchHelper searchHelper) {
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
    }

    @Override
    public void processConfigs(Processor<RestServiceConfig> processor) {
        //noinspection ResultOfMethodCallIgnored
        StreamEx.of(cubaModuleManager.getModuleMain(CubaModule.WEB), cubaModuleManager.getModuleMain(CubaModule.PORTAL))
                .flatCollection(m -> searchHelper.findXmlConfigFiles(m, "cuba.rest.servicesConfig", false))
                .map(RestServiceConfig::new)
                .takeWhile(processor::process)
                .toList();
    }

    @Override
    public List<RestServiceConfig> getAllConfigs() {
        List<RestServiceConfig> servicesConfigList = new ArrayList<>();
        processConfigs(config -> {
            servicesConfigList.add(config);
            return true;
        });
        return servicesConfigList;
    }
}
