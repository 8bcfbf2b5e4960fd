/*
 * Module kind flagged as a core, web and portal jar but not a desktop jar, exposed to Gradle as
 * globalModule and matched to Module.Global by isSameModule.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Module;

public class GlobalModule extends BaseModule {

    public GlobalModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, true, true, false, true);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "globalModule";
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.Global;
    }
}
