/*
 * Module named "web" that starts with the shared empty screen config and carries an optional
 * volatile appName. It accepts the project-package WebModule or a qualifying RestApiModule as a
 * base module.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.RestApiModule;

public class WebModule extends Module {
    public static final String NAME = "web";

    protected volatile String appName;

    public WebModule(Project project) {
        super(project, "web", "Web Module");
        setScreenConfig(emptyScreenConfig);
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        if (baseModule instanceof com.telsaria.studio.common.model.project.WebModule) {
            return true;
        }
        // Same RestApiModule test as in PortalModule, so a REST module whose group passes is
        // accepted by both modules when each one runs addBaseModules.
        return
                baseModule instanceof RestApiModule
                        && baseModule.getBaseProject() != null
                        && baseModule.getBaseProject().getGroup() != null
                        && VersionUtils.isPlatformAboveSix0(baseModule.getBaseProject().getGroup());
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
