/*
 * Declares the "cuba-desktop" module and adds test dependencies to the inherited lines, in a form
 * chosen by the project's group.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.ProjectUtils;

import java.util.List;

public class CubaDesktopModule extends DesktopModule {
    public CubaDesktopModule(BaseProject baseProject) {
        super(baseProject, "cuba-desktop");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // A group with tests artifacts gets one cuba-client-tests line. Otherwise the classifier
        // form of cuba-client is added together with a fixed jmockit version.
        if (ProjectUtils.hasTestsArtifacts(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }

        return dependencies;
    }
}
