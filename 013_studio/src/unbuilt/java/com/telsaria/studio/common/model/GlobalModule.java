/*
 * Module named "global" that accepts only the project-package GlobalModule as a base module and
 * adds no state of its own.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.project.BaseModule;

public class GlobalModule extends Module {
    public static final String NAME = "global";

    public GlobalModule(Project project) {
        super(project, "global", "Global Module");
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        return baseModule instanceof com.telsaria.studio.common.model.project.GlobalModule;
    }

}
