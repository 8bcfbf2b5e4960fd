/*
 * A global-tier artifact module. It reports "globalModule" as its Gradle build variable name and
 * sets the first, second and fourth superclass flags. It matches application modules of type
 * Module.Global.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.GlobalModule;

public class GlobalModule2 extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "globalModule";
    }

    public GlobalModule2(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, true, true, false, true);
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof Module.Global;
    }
}
