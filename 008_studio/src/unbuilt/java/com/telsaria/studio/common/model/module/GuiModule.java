package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.AppModule;

/**
 * Flagged only as a web jar, and supports only the model's GuiModule.
 */
public class GuiModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "guiModule";
    }

    public GuiModule(Project baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public boolean supports(AppModule appModule) {
        return appModule instanceof com.telsaria.studio.common.model.GuiModule;
    }
}
