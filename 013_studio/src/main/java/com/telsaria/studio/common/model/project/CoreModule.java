/*
 * Module kind whose jar goes only to the core tier, with the Gradle variable coreModule.
 */
package com.telsaria.studio.common.model.project;

public class CoreModule extends BaseModule {
    public CoreModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, true, false, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "coreModule";
    }
}
