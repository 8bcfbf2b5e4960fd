/*
 * Models the portal application module and decides which base modules it can build on.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseProjectItem;

public class PortalModule extends AppModule {

    public static final String MODULE_NAME = "portal";

    public PortalModule(Project project) {
        super(project, MODULE_NAME, "Portal Module");
    }

    /**
     * Accepts the module package's PortalModule outright. Any other BaseProjectItem is judged by
     * BaseProjectUtils.isSupportedGroup on its base project's group, and a missing project or
     * group gives false. Every other item is rejected.
     */
    @Override
    public boolean acceptsBaseModule(BaseModule baseModuleItem) {
        if (baseModuleItem instanceof com.telsaria.studio.common.model.module.PortalModule) {
            return true;
        } else if (baseModuleItem instanceof BaseProjectItem
                && baseModuleItem.getBaseProject() != null
                && baseModuleItem.getBaseProject().getGroup() != null) {
            return BaseProjectUtils.isSupportedGroup(baseModuleItem.getBaseProject().getGroup());
        }

        return false;
    }
}
