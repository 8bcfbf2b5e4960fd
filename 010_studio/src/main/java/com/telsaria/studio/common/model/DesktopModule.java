/*
 * Desktop module of a project, named "desktop": it starts with the inherited stub screen config,
 * derives its webstart base path from the project's module prefix, and requires desktop or GUI
 * base modules.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class DesktopModule extends Module {
    public static final String DESKTOP_NAME = "desktop";
    public static final String WEBSTART_BASE_PATH_PROPERTY = "webstartBasePath";

    private volatile String webstartBasePath;

    public DesktopModule(Project project) {
        super(project, DESKTOP_NAME, "Desktop Module");

        setScreenConfig(SCREEN_CONFIG_STUB);

        // Default path, e.g. module prefix "app" gives "app-webstart"; the setter can replace it
        // later, and the field is volatile so other threads see the new value.
        this.webstartBasePath = project.getModulePrefix() + "-webstart";
    }

    @Override
    public boolean requiresBaseModule(BaseModule module) {
        return module instanceof com.telsaria.studio.common.model.base.DesktopModule
                || module instanceof com.telsaria.studio.common.model.base.GuiModule;
    }

    public String getWebstartBasePath() {
        return webstartBasePath;
    }

    public void setWebstartBasePath(String webstartBasePath) {
        this.webstartBasePath = webstartBasePath;
    }
}
