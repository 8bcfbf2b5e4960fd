/*
 * Module kind whose jar goes only to the portal tier, with the Gradle variable portalModule.
 */
package com.telsaria.studio.common.model.project;

public class PortalModule extends BaseModule {
    public PortalModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "portalModule";
    }
}
