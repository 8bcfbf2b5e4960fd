/*
 * Module kind whose jar goes to the web and portal tiers, with the Gradle variable restApiModule.
 */
package com.telsaria.studio.common.model.project;

public class RestApiModule extends BaseModule {
    public RestApiModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "restApiModule";
    }
}
