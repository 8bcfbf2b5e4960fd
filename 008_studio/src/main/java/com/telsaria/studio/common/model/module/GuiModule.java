/*
 * A GUI-tier artifact module. It reports "guiModule" as its Gradle build variable name, and only
 * the second superclass flag is true, the same flags WebModule passes. It matches application
 * modules of type Module.Gui.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;

public class GuiModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "guiModule";
    }

    public GuiModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof com.telsaria.studio.common.model.Module.Gui;
    }
}
