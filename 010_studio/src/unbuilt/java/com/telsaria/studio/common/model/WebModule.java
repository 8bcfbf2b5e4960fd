/*
 * Web module of a project, named "web", which accepts web and GUI base modules and REST API base
 * modules from supported groups, and holds an application name in a volatile field.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.base.BaseModule;

public class WebModule extends AbstractModule {
    public static final String WEB_NAME = "web";

    protected volatile String appName;

    public WebModule(Project project) {
        super(project, WEB_NAME, "Web Module");

        // Installs the shared uninitialized placeholder, so screen config accessors throw
        // IllegalStateException until a real config is set.
        setScreenConfig(defaultScreenConfig);
    }

    @Override
    public boolean acceptsModule(BaseModule module) {
        if (module instanceof com.telsaria.studio.common.model.base.WebModule
                || module instanceof com.telsaria.studio.common.model.base.GuiModule) {
            return true;
        } else if (module instanceof com.telsaria.studio.common.model.base.RestApiModule) {
            return module.getBaseProject() != null && module.getBaseProject().getGroup() != null &&
                    ProjectUtils.isSupportedGroup(module.getBaseProject().getGroup());
        } else {
            return false;
        }
    }


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
