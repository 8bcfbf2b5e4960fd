/*
 * Module kind whose jar goes to the core, web and portal tiers, with the Gradle variable
 * globalModule.
 */
package com.telsaria.studio.common.model.project;

public class GlobalModule extends BaseModule {
    public GlobalModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, true, true, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "globalModule";
    }
}
