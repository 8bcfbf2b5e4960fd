/*
 * Module kind flagged as a web and portal jar, exposed to Gradle as restApiModule; it keeps
 * BaseModule's single compile dependency.
 */
package com.telsaria.studio.common.model.base;

public class RestApiModule extends BaseModule {
    public RestApiModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "restApiModule";
    }
}
