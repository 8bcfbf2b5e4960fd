/*
 * A project component that feeds a processor the Spring context configs of the web, desktop and
 * portal modules. The main module of each kind is searched for the XML files listed under
 * cuba.springContextConfig. Each file found is wrapped as a ServiceConfig, and iteration stops as
 * soon as the processor returns false.
 */
package com.telsaria.studio.backend.serviced;

import com.telsaria.studio.backend.model.ServiceConfig;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;

import one.util.streamex.StreamEx;

public class RegisteredServicesLoader implements ProjectComponent {
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;

    public RegisteredServicesLoader(SearchHelper searchHelper, CubaModuleManager cubaModuleManager) {
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
    }

    public static RegisteredServicesLoader getInstance(Project project) {
        return (RegisteredServicesLoader) project.getComponent(RegisteredServicesLoader.class);
    }

    /**
     * The modules are visited in the order WEB, DESKTOP, PORTAL. takeWhile ends the stream at the
     * first false from the processor, and toList only drives the lazy stream, its result being
     * discarded.
     */
    public void processServiceConfigs(Processor<ServiceConfig> consumer) {
        StreamEx.of(CubaModule.WEB, CubaModule.DESKTOP, CubaModule.PORTAL)
                .map(cubaModuleManager::getModuleMain)
                .flatCollection(
                        psiModule ->
                                searchHelper.findXmlConfigFiles(psiModule, "cuba.springContextConfig", false)
                )
                .map(ServiceConfig::new)
                .takeWhile(consumer::process)
                .toList();
    }
}
