/*
 * GUI module named cuba-gui that adds client test dependencies to the inherited list, choosing
 * between the cuba-client-tests artifact and the tests classifier of cuba-client by whether the
 * group is modular.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;

import java.util.List;

public class CubaGuiTestModule extends GuiModule {

    public CubaGuiTestModule(Project baseProject) {
        super(baseProject, "cuba-gui");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        if (BaseProjectUtils.isModularGroup(baseProject.getGroup())) {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client-tests:$cubaVersion\")");
        } else {
            dependencies.add("testCompile(\"" + baseProject.getArtifactGroup() + ":cuba-client:$cubaVersion:tests\")");
            // Only non-modular groups also get the pinned JMockit.
            dependencies.add("testCompile('org.jmockit:jmockit:1.15')");
        }
        return dependencies;
    }

}
