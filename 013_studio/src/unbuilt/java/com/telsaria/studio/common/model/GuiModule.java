/*
 * Module named "gui" that starts with the shared empty screen config. It accepts either a
 * project-package GuiModule or a ClientModule as a base module, so addBaseModules gathers both
 * kinds.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.ClientModule;

public class GuiModule extends Module {
    public static final String NAME = "gui";

    public GuiModule(Project project) {
        super(project, "gui", "GUI Module");
        setScreenConfig(emptyScreenConfig);
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        return baseModule instanceof com.telsaria.studio.common.model.project.GuiModule ||
                baseModule instanceof ClientModule;
    }
}
