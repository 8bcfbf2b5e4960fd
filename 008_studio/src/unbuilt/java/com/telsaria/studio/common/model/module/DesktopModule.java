package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.AppModule;

/**
 * Flagged only as a desktop jar, and supports only the model's DesktopModule.
 */
public class DesktopModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "desktopModule";
    }

    public DesktopModule(Project baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, true, false);
    }

    @Override
    public boolean supports(AppModule appModule) {
        return appModule instanceof com.telsaria.studio.common.model.DesktopModule;
    }
}
