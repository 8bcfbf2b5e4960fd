/*
 * Module kind whose jar goes only to the web tier, with the Gradle variable guiModule.
 */
package com.telsaria.studio.common.model.project;

public class GuiModule extends BaseModule {
    public GuiModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "guiModule";
    }
}
