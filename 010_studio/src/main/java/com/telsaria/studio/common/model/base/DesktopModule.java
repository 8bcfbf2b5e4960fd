/*
 * Module kind flagged only as a desktop jar, exposed to Gradle as desktopModule and matched to
 * Module.Desktop instances by isSameModule.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Module;

public class DesktopModule extends BaseModule {

    public DesktopModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, true, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "desktopModule";
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.Desktop;
    }
}
