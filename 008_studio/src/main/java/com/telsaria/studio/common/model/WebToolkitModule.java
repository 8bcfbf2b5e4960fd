/*
 * Models the project's web toolkit module and accepts as a base only the module package's
 * WebToolkitModule, a different class that shares this one's name.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class WebToolkitModule extends Module {

    public static final String MODULE_NAME = "web-toolkit";

    public WebToolkitModule(Project project) {
        super(project, MODULE_NAME, "Web Toolkit Module");
    }

    @Override
    public boolean requiresBaseModule(BaseModule baseModuleItem) {
        return baseModuleItem instanceof com.telsaria.studio.common.model.module.WebToolkitModule;
    }
}
