/*
 * Enumerates Spring context config files across the main modules of the web, desktop, portal and
 * core tiers, in that order. Files are found through the search helper under the
 * "cuba.springContextConfig" property and each is wrapped as a SpringConfig. Callers either
 * receive the whole list or feed configs one by one to a processor, optionally filtered by module.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.model.SpringConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.util.FilteringProcessor;
import com.intellij.util.Processor;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class SpringConfigLoader implements ProjectComponent {

    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;

    public SpringConfigLoader(Project project) {
        cubaModuleManager = CubaModuleManager.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
    }

    public static SpringConfigLoader getInstance(Project project) {
        return project.getComponent(SpringConfigLoader.class);
    }

    public void processModuleServiceConfigs(CubaModule module, Processor<SpringConfig> processor) {
        // CubaModule.GLOBAL acts as a wildcard that lets every config through. Any other module
        // passes only configs whose module is that same instance.
        processServiceConfigs(new FilteringProcessor<>(config -> config.getCubaModule() == module || module == CubaModule.GLOBAL, processor));
    }

    /**
     * Passes the spring config files of web, desktop, portal and core to the processor
     * until it returns false.
     */
    public void processServiceConfigs(@NotNull Processor<SpringConfig> processor) {
        // The processor runs in stream order until it first returns false. The terminal toList is
        // what drives the lazy stream, and its result is discarded.
        getSpringConfigsStream()
                .takeWhile(processor::process)
                .toList();
    }

    @NotNull
    public List<SpringConfig> getSpringConfigs() {
        // Returns an immutable list, so callers cannot add or remove configs.
        return getSpringConfigsStream().toImmutableList();
    }

    @NotNull
    private StreamEx<SpringConfig> getSpringConfigsStream() {
        // This module order fixes the order in which processors see configs: web first, core last.
        return StreamEx.of(CubaModule.WEB, CubaModule.DESKTOP, CubaModule.PORTAL, CubaModule.CORE)
                .map(cubaModuleManager::getModuleMain)
                .flatCollection(module -> searchHelper.findXmlConfigFiles(module, "cuba.springContextConfig", false))
                .map(SpringConfig::new);
    }
}
