/*
 * Desktop module "cuba-desktop" that adds client test dependencies, chosen by platform version, to
 * the inherited list.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.List;

public class CubaDesktopModule extends DesktopModule {
    public CubaDesktopModule(BaseProject baseProject) {
        super(baseProject, "cuba-desktop");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // Newer groups use the separate cuba-client-tests artifact. Older groups use the tests
        // classifier of cuba-client and also pull jmockit 1.15.
        if (VersionUtils.isPlatformAboveFive999(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }

        return dependencies;
    }
}
