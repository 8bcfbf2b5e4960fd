/*
 * Models the project's global module and accepts as its base only instances of the module
 * package's GlobalModule2 type.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class GlobalModule extends Module {

    public static final String MODULE_NAME = "global";

    public GlobalModule(Project project) {
        super(project, MODULE_NAME, "Global Module");
    }

    @Override
    public boolean requiresBaseModule(BaseModule baseModuleItem) {
        return baseModuleItem instanceof com.telsaria.studio.common.model.module.GlobalModule2;
    }
}
