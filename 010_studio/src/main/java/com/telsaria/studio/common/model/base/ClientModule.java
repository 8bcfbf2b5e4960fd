/*
 * Module kind flagged as a web and portal jar only, exposed to Gradle as clientModule.
 */
package com.telsaria.studio.common.model.base;

public class ClientModule extends BaseModule {

    public ClientModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "clientModule";
    }
}
