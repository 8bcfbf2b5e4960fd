/*
 * Global module of a project, named "global", accepting only global base modules; ProjectPaths
 * reads the app component descriptor from its source folder.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

public class GlobalModule extends AbstractModule {
    public static final String GLOBAL_NAME = "global";

    public GlobalModule(Project project) {
        super(project, GLOBAL_NAME, "Global Module");
    }

    @Override
    public boolean acceptsModule(BaseModule module) {
        return module instanceof com.telsaria.studio.common.model.base.GlobalModule;
    }
}
