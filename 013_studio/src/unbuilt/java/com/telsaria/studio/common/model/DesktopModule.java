/*
 * Module named "desktop" that starts with the shared empty screen config and accepts only the
 * project-package DesktopModule as a base module.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.project.BaseModule;

public class DesktopModule extends Module {
    public static final String NAME = "desktop";
    public static final String WEBSTART_BASE_PATH = "webstartBasePath";

    private volatile String webstartBasePath;

    public DesktopModule(Project project) {
        super(project, "desktop", "Desktop Module");

        setScreenConfig(emptyScreenConfig);
        // The default base path is the project's module prefix plus "-webstart"; for example, a
        // prefix of "app" gives "app-webstart".
        this.webstartBasePath =  project.getModulePrefix() + "-webstart";
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        return baseModule instanceof com.telsaria.studio.common.model.project.DesktopModule;
    }

    public String getWebstartBasePath() {
        return webstartBasePath;
    }

    public void setWebstartBasePath(String webstartBasePath) {
        this.webstartBasePath = webstartBasePath;
    }
}
