/*
 * Core module "cuba-core" that extends the inherited dependency list with test libraries and a
 * database scripts zip.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.backend.project.VersionUtils;

import java.util.List;

public class CubaCoreModule extends CoreModule {

    public CubaCoreModule(BaseProject baseProject) {
        super(baseProject, "cuba-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // Groups passing isPlatformAboveFive999 use the separate cuba-core-tests artifact. Other
        // groups use the tests classifier of cuba-core.
        if (VersionUtils.isPlatformAboveFive999(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core:$cubaVersion:tests\")");
        }

        dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-shared-lib:$cubaVersion\")");
        // For a GAV value X, this line reads dbscripts("X:db@zip").
        dependencies.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return dependencies;
    }
}
