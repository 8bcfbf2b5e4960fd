/*
 * Models the project's core module and keeps an optional ProjectSource, null until set, in a
 * volatile field. Only the same-named core type from the module package is accepted as a base
 * module.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

import javax.annotation.Nullable;

public class CoreModule extends Module {

    public static final String MODULE_NAME = "core";

    private volatile ProjectSource ftsConfig;

    public CoreModule(Project project) {
        super(project, MODULE_NAME, "Core Module");
    }

    @Nullable
    public ProjectSource getFtsConfig() {
        return ftsConfig;
    }

    public void setFtsConfig(ProjectSource ftsConfig) {
        this.ftsConfig = ftsConfig;
    }

    @Override
    public boolean requiresBaseModule(BaseModule baseModuleItem) {
        return baseModuleItem instanceof com.telsaria.studio.common.model.module.CoreModule;
    }
}
