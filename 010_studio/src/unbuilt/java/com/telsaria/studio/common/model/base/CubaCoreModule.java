/*
 * Declares the "cuba-core" module and extends the inherited dependency lines with test libraries
 * and the core database scripts zip.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.backend.pm.ProjectUtils;

import java.util.List;

public class CubaCoreModule extends CoreModule {
    public CubaCoreModule(BaseProject baseProject) {
        super(baseProject, "cuba-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // The group decides the form of the test artifact: either a separate cuba-core-tests
        // artifact, or cuba-core with a tests classifier. $cubaVersion is written literally for
        // the build script to fill in.
        if (ProjectUtils.hasTestsArtifacts(baseProject.getGroup()))
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core-tests:$cubaVersion\")");
        else
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core:$cubaVersion:tests\")");
        // The shared library is added in both cases.
        dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-shared-lib:$cubaVersion\")");

        dependencies.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return dependencies;
    }
}
