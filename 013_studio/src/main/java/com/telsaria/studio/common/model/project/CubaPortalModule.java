/*
 * Portal module "cuba-portal" that adds client test dependencies, chosen by platform version, to
 * the inherited list.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.List;

public class CubaPortalModule extends PortalModule {
    public CubaPortalModule(BaseProject baseProject) {
        super(baseProject, "cuba-portal");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // Groups passing isPlatformAboveFive999 get the cuba-client-tests artifact. Others get the
        // cuba-client tests classifier and additionally jmockit 1.15.
        if (VersionUtils.isPlatformAboveFive999(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }

        return dependencies;
    }
}
