/*
 * Web toolkit module of a project, named "web-toolkit", which accepts only web toolkit base
 * modules through acceptsModule.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class WebToolkitModule extends AbstractModule {
    public static final String WEB_TOOLKIT_NAME = "web-toolkit";

    public WebToolkitModule(Project project) {
        super(project, WEB_TOOLKIT_NAME, "Web Toolkit Module");
    }

    @Override
    public boolean acceptsModule(BaseModule module) {
        return module instanceof com.telsaria.studio.common.model.base.WebToolkitModule;
    }
}
