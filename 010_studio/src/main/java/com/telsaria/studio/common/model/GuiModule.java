/*
 * GUI module of a project, named "gui"; it starts with the inherited stub screen config and
 * requires GUI or client base modules.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class GuiModule extends Module {
    public static final String GUI_NAME = "gui";

    public GuiModule(Project project) {
        super(project, GUI_NAME, "GUI Module");
        setScreenConfig(SCREEN_CONFIG_STUB);
    }

    @Override
    public boolean requiresBaseModule(BaseModule module) {
        return module instanceof com.telsaria.studio.common.model.base.GuiModule
                || module instanceof com.telsaria.studio.common.model.base.ClientModule;
    }
}
