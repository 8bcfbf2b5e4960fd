/*
 * Module kind with all four tier flags off and the Gradle variable webToolkitModule; its
 * dependencies can add widget set build lines that depend on the version.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.List;

public class WebToolkitModule extends BaseModule {
    public WebToolkitModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "webToolkitModule";
    }

    @Override
    public List<String> getDependencies() {
        List<String> classpath = super.getDependencies();
        // Widgetset artifacts are listed only while isPlatformAboveFive1 is false; the second is
        // the project's web artifact, e.g. "com.telsaria.reports:reports-web:$cubaVersion".
        if (!VersionUtils.isPlatformAboveFive1(baseProject.getGroup())) {
            classpath.add("widgetSetBuilding(\"" + getGAV() + "\")");
            classpath.add("widgetSetBuilding(\"" + baseProject.getArtifactGroup() + ":" +
                    baseProject.getName() + "-web:$cubaVersion" + "\")");
        }
        // Added whatever the version: the list has four entries with the widget set lines and two
        // without them.
        classpath.add("runtime(servletApi)");

        return classpath;
    }
}
