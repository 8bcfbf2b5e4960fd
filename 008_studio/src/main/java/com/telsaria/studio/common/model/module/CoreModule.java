/*
 * A core-tier artifact module. It reports "coreModule" as its Gradle build variable name and
 * passes only the first of the four superclass flags as true. It matches application modules of
 * type Module.Core.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;

public class CoreModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "coreModule";
    }

    public CoreModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, true, false, false, false);
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof com.telsaria.studio.common.model.Module.Core;
    }
}
