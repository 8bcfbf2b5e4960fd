/*
 * A desktop-tier artifact module. It reports "desktopModule" as its Gradle build variable name,
 * and only the third of the four superclass flags is true. It matches application modules of type
 * Module.Desktop.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;

public class DesktopModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "desktopModule";
    }

    public DesktopModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, true, false);
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof com.telsaria.studio.common.model.Module.Desktop;
    }
}
