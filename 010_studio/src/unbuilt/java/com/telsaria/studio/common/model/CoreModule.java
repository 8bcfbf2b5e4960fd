/*
 * Core module of a project, named "core"; it accepts only core base modules and holds an optional
 * fts config, null until set.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

import javax.annotation.Nullable;

public class CoreModule extends AbstractModule {
    public static final String CORE_NAME = "core";

    /**
     * Volatile so a config set from one thread is seen by readers in others.
     */
    private volatile ProjectSource ftsConfig;

    public CoreModule(Project project) {
        super(project, CORE_NAME, "Core Module");
    }

    @Nullable
    public ProjectSource getFtsConfig() {
        return ftsConfig;
    }

    public void setFtsConfig(ProjectSource ftsConfig) {
        this.ftsConfig = ftsConfig;
    }

    @Override
    public boolean acceptsModule(BaseModule module) {
        return module instanceof com.telsaria.studio.common.model.base.CoreModule;
    }
}
