/*
 * Loader for the core module's properties with scope CORE, reusing the load logic of
 * WebXmlAppPropertiesLoader. Writes are dropped when the project has no core module.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import javax.annotation.Nullable;

public class CoreAppPropertiesLoader extends WebXmlAppPropertiesLoader {

    public CoreAppPropertiesLoader(Config config, Project project, BaseSources baseSources, EventEngine eventEngine,
                                   FileProc fileProc, AppLock appLock) {
        super(config, project, "core", baseSources, eventEngine, fileProc, appLock);
    }

    @Override
    public void setPropertyAndSave(String key, String value, @Nullable String comment) {
        // Returning before super means neither memory nor any file changes when project.isCore()
        // is false, so a GLOBAL write from the facade passes over this loader.
        if (!project.isCore()) return;

        super.setPropertyAndSave(key, value, comment);
    }

    @Override
    protected BaseProject.PropertyScope getPropertyScope() {
        return BaseProject.PropertyScope.CORE;
    }
}
