package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.AppModule;

/**
 * Flagged only as a core jar, and supports only the model's CoreModule.
 */
public class CoreModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "coreModule";
    }

    public CoreModule(Project baseProject, String artifactName) {
        super(baseProject, artifactName, true, false, false, false);
    }

    @Override
    public boolean supports(AppModule appModule) {
        return appModule instanceof com.telsaria.studio.common.model.CoreModule;
    }
}
