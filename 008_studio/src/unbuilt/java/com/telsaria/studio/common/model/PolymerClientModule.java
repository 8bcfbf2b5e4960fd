/*
 * Models the polymer client application module, which accepts no base module of any kind and sets
 * no screen config in its constructor.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.module.BaseModule;

public class PolymerClientModule extends AppModule {

    public static final String MODULE_NAME = "polymer-client";

    public static final String FRONT_SUFFIX = "-front";

    public PolymerClientModule(Project project) {
        super(project, MODULE_NAME, "Polymer Client Module");
    }

    @Override
    public boolean acceptsBaseModule(BaseModule baseModuleItem) {
        return false;
    }
}
