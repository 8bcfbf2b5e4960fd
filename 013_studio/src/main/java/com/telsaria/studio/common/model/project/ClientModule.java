/*
 * Module kind whose jar goes to the web and portal tiers, with the Gradle variable clientModule.
 */
package com.telsaria.studio.common.model.project;

public class ClientModule extends BaseModule {
    public ClientModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "clientModule";
    }
}
