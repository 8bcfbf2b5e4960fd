/*
 * Portal module of a project, named "portal", which accepts portal base modules and REST API base
 * modules from supported groups.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.base.BaseModule;

public class PortalModule extends AbstractModule {
    public static final String PORTAL_NAME = "portal";

    public PortalModule(Project project) {
        super(project, PORTAL_NAME, "Portal Module");
    }

    @Override
    public boolean acceptsModule(BaseModule module) {
        if (module instanceof com.telsaria.studio.common.model.base.PortalModule) {
            return true;
        } else if (module instanceof com.telsaria.studio.common.model.base.RestApiModule) {
            // A REST API module counts only when it has a base project with a non-null group that
            // ProjectUtils.isSupportedGroup accepts; the null checks come first so the group
            // lookup is never made on a missing project or group.
            return module.getBaseProject() != null && module.getBaseProject().getGroup() != null &&
                    ProjectUtils.isSupportedGroup(module.getBaseProject().getGroup());
        } else {
            return false;
        }
    }
}
