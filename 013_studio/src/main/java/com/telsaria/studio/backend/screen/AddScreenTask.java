package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.sd.ScreenLoader;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.module.ModuleProject;

/**
 * Adds one parsed screen to its base project's list. It runs through the app lock so the list is
 * only changed under it.
 */
class AddScreenTask implements Runnable {
    final BaseProject baseProject;
    final ModuleProject moduleProject;
    final ScreenLoader loader;

    AddScreenTask(ScreenLoader loader, BaseProject baseProject, ModuleProject moduleProject) {
        this.loader = loader;
        this.baseProject = baseProject;
        this.moduleProject = moduleProject;
    }

    @Override
    public void run() {
        baseProject.getScreens().add(moduleProject);
    }
}
