package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.AbstractModule;

/**
 * Goes into the desktop jar only. It matches only the model DesktopModule and its subtypes.
 */
public class DesktopModule extends BaseModule {

    public DesktopModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, true, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "desktopModule";
    }

    @Override
    public boolean accepts(AbstractModule module) {
        return module instanceof com.telsaria.studio.common.model.DesktopModule;
    }
}
