/*
 * Module named "portal" whose base modules are the project-package PortalModule and, for some
 * platform groups, RestApiModule.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.RestApiModule;

public class PortalModule extends Module {
    public static final String NAME = "portal";

    public PortalModule(Project project) {
        super(project, "portal", "Portal Module");
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        if (baseModule instanceof com.telsaria.studio.common.model.project.PortalModule) {
            return true;
        }
        // A RestApiModule qualifies only when its base project and that project's group are both
        // non-null and VersionUtils.isPlatformAboveSix0 accepts the group. The null checks run
        // first, so a missing project or group gives false instead of an exception.
        return
                baseModule instanceof RestApiModule
                        && baseModule.getBaseProject() != null
                        && baseModule.getBaseProject().getGroup() != null
                        && VersionUtils.isPlatformAboveSix0(baseModule.getBaseProject().getGroup());
    }

}
