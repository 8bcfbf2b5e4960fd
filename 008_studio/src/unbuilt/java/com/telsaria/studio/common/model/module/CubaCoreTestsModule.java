/*
 * Core module named cuba-core that adds the core test artifact, the shared lib and this module's
 * db scripts zip to the inherited dependencies. Modular groups use a separate cuba-core-tests
 * artifact, while other groups use the tests classifier of cuba-core.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;

import java.util.List;

public class CubaCoreTestsModule extends CoreModule {

    public CubaCoreTestsModule(Project baseProject) {
        super(baseProject, "cuba-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        if (BaseProjectUtils.isModularGroup(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-core:$cubaVersion:tests\")");
        }

        dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-shared-lib:$cubaVersion\")");

        // Uses this module's own coordinates with a db@zip suffix.
        dependencies.add("dbscripts(\"" + getGAV() + ":db@zip\")");

        return dependencies;
    }

}
