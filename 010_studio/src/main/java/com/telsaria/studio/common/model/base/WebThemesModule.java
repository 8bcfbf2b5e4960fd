/*
 * Module kind with no jar flags set, exposed to Gradle as webThemesModule; it uses BaseModule's
 * compile dependency.
 */
package com.telsaria.studio.common.model.base;

public class WebThemesModule extends BaseModule {
    public WebThemesModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "webThemesModule";
    }
}
