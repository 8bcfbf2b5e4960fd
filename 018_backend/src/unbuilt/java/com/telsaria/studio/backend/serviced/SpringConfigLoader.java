/*
 * Gathers Spring XML configs and hands them one at a time to a Processor. It takes the main module
 * of the web, desktop, portal and core kinds, in that order, and asks the search helper for the
 * XML files tied to the springContextConfig key in each. Each file found is wrapped in a
 * SpringConfig, and iteration stops at the first config for which the processor returns false.
 * processModuleServiceConfigs narrows the same walk to configs of one module, while GLOBAL lets
 * every config through.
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

import one.util.streamex.StreamEx;

/**
 * Component for loading service configs
 */
public class SpringConfigLoader implements ProjectComponent {

    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;

    public SpringConfigLoader(SearchHelper searchHelper, CubaModuleManager cubaModuleManager) {
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
    }

    public static SpringConfigLoader getInstance(Project project) {
        return (SpringConfigLoader) project.getComponent(SpringConfigLoader.class);
    }

    public void processModuleServiceConfigs(CubaModule module, Processor<SpringConfig> processor) { //NOSONAR
        // Configs rejected by the filter are skipped without stopping the walk; the module test is
        // by identity on the enum value.
        processServiceConfigs(new FilteringProcessor<>(
                given -> given.getCubaModule() == module || module == CubaModule.GLOBAL,
                processor
        ));
    }

    public void processServiceConfigs(Processor<SpringConfig> processor) {//NOSONAR
        // takeWhile ends the lazy stream at the first false from the processor, and the terminal
        // toList is what actually drives the pipeline, so without it nothing would be processed.
        StreamEx.of(CubaModule.WEB, CubaModule.DESKTOP, CubaModule.PORTAL, CubaModule.CORE)
                .map(cubaModuleManager::getModuleMain)
                .flatCollection(module -> searchHelper.findXmlConfigFiles(
                        module,
                        "cuba.springContextConfig",
                        false))
                .map(SpringConfig::new)
                .takeWhile(processor::process)
                .toList();
    }

}
