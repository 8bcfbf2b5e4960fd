/*
 * Core module of a project, named "core". It accepts only the project-package CoreModule as a base
 * module. It holds an optional ftsConfig source that stays null until setFtsConfig runs; the field
 * is volatile, so a value set on one thread is seen by others.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.project.BaseModule;

import javax.annotation.Nullable;

public class CoreModule extends Module {
    public static final String NAME = "core";

    private volatile ModelSource ftsConfig;

    public CoreModule(Project project) {
        super(project, NAME, "Core Module");
    }

    @Nullable
    public ModelSource getFtsConfig() {
        return ftsConfig;
    }

    public void setFtsConfig(ModelSource ftsConfig) {
        this.ftsConfig = ftsConfig;
    }

    @Override
    public boolean acceptsModule(BaseModule baseModule) {
        return baseModule instanceof com.telsaria.studio.common.model.project.CoreModule;
    }
}
