/*
 * Models the GUI application module and applies the inherited default screen config in its
 * constructor. It accepts as a base either the module package's GuiModule type or any ClientItem.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.ClientItem;

public class GuiModule extends AppModule {

    public static final String MODULE_NAME = "gui";

    public GuiModule(Project project) {
        super(project, MODULE_NAME, "GUI Module");
        this.setScreenConfig(defaultScreenConfig);
    }

    @Override
    public boolean acceptsBaseModule(BaseModule baseModuleItem) {
        return baseModuleItem instanceof com.telsaria.studio.common.model.module.GuiModule
                || baseModuleItem instanceof ClientItem;
    }
}
