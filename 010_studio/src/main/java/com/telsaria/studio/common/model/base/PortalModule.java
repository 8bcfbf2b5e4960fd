/*
 * Module kind flagged only as a portal jar, exposed to Gradle as portalModule and matched to
 * Module.Portal instances by isSameModule.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Module;

public class PortalModule extends BaseModule {
    public PortalModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, false, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "portalModule";
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.Portal;
    }
}
