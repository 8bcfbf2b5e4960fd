/*
 * Models the web themes application module and accepts as a base only a WebThemesItem from the
 * module package; its constructor sets no screen config.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.module.BaseModule;

public class WebThemesModule extends AppModule {

    public static final String MODULE_NAME = "web-themes";

    public WebThemesModule(Project project) {
        super(project, MODULE_NAME, "Web Themes Module");
    }

    @Override
    public boolean acceptsBaseModule(BaseModule baseModuleItem) {
        return baseModuleItem instanceof com.telsaria.studio.common.model.module.WebThemesItem;
    }
}
