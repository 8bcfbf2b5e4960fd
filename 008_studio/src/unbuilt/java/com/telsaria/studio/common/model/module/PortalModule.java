package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.AppModule;

/**
 * Flagged only as a portal jar, and supports only the model's PortalModule.
 */
public class PortalModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "portalModule";
    }

    public PortalModule(Project baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, true);
    }

    @Override
    public boolean supports(AppModule appModule) {
        return appModule instanceof com.telsaria.studio.common.model.PortalModule;
    }
}
