/*
 * Module kind flagged only as a web jar, exposed to Gradle as guiModule and matched to Module.Gui
 * instances by isSameModule.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Module;

public class GuiModule extends BaseModule {
    public GuiModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "guiModule";
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.Gui;
    }
}
