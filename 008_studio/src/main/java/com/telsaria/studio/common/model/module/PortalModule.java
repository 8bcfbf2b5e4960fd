/*
 * A portal-tier artifact module. It reports "portalModule" as its Gradle build variable name, and
 * only the fourth of the four superclass flags is true. It matches application modules of type
 * Module.Portal.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Module;

public class PortalModule extends BaseModule {

    @Override
    public String getGradleBuildVariableName() {
        return "portalModule";
    }

    public PortalModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, true);
    }

    @Override
    public boolean isSameModule(Module appModule) {
        return appModule instanceof com.telsaria.studio.common.model.Module.Portal;
    }
}
