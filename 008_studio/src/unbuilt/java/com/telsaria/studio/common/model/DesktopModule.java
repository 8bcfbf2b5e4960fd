/*
 * Models the desktop application module. The constructor applies the inherited default screen
 * config and sets the webstart base path to the project's module prefix plus "-webstart", so
 * prefix "app" gives "app-webstart". Only the module package's DesktopModule is accepted as a
 * base.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.module.BaseModule;

public class DesktopModule extends AppModule {

    public static final String MODULE_NAME = "desktop";
    public static final String WEBSTART_BASE_PATH = "webstartBasePath";

    private volatile String webstartBasePath;

    public DesktopModule(Project project) {
        super(project, MODULE_NAME, "Desktop Module");
        this.setScreenConfig(defaultScreenConfig);
        this.webstartBasePath = project.getModulePrefix() + "-webstart";
    }

    @Override
    public boolean acceptsBaseModule(BaseModule baseModuleItem) {
        return baseModuleItem instanceof com.telsaria.studio.common.model.module.DesktopModule;
    }

    public String getWebstartBasePath() {
        return webstartBasePath;
    }

    public void setWebstartBasePath(String webstartBasePath) {
        this.webstartBasePath = webstartBasePath;
    }
}
