/*
 * Polymer client module of a project, named "polymer-client", which declares no base module
 * requirement, so no base module ever matches it.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class PolymerClientModule extends Module {
    public static final String POLYMER_CLIENT_NAME = "polymer-client";
    public static final String FRONT_SUFFIX = "-front";

    public PolymerClientModule(Project project) {
        super(project, POLYMER_CLIENT_NAME, "Polymer Client Module");
    }

    /**
     * @param module base module
     * @return always false
     */
    @Override
    public boolean requiresBaseModule(BaseModule module) {
        return false;
    }
}
