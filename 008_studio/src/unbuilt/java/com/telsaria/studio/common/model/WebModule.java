/*
 * Models the web application module. It applies the inherited default screen config, holds a
 * volatile application name that stays null until set, and accepts base modules by the same rules
 * as the portal module.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseProjectItem;

public class WebModule extends AppModule {

    public static final String MODULE_NAME = "web";

    protected volatile String appName;

    public WebModule(Project project) {
        super(project, MODULE_NAME, "Web Module");
        this.setScreenConfig(defaultScreenConfig);
    }

    /**
     * The web module type matches outright; other base project items pass only when their base
     * project and group are both present and the group is supported.
     */
    @Override
    public boolean acceptsBaseModule(BaseModule baseModuleItem) {
        if (baseModuleItem instanceof com.telsaria.studio.common.model.module.WebModule) {
            return true;
        } else if (baseModuleItem instanceof BaseProjectItem
                && baseModuleItem.getBaseProject() != null
                && baseModuleItem.getBaseProject().getGroup() != null) {
            return BaseProjectUtils.isSupportedGroup(baseModuleItem.getBaseProject().getGroup());
        }

        return false;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
