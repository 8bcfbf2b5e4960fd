/*
 * Module kind whose jar goes only to the desktop tier, with the Gradle variable desktopModule.
 */
package com.telsaria.studio.common.model.project;

public class DesktopModule extends BaseModule {
    public DesktopModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, true, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "desktopModule";
    }
}
