package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.sd.ScreenLoader;

import com.telsaria.studio.common.model.project.BaseProject;

/**
 * Empties a base project's screen list. It runs through the app lock before that project's configs
 * are reread.
 */
class ClearScreensTask implements Runnable {
    final BaseProject baseProject;
    final ScreenLoader loader;

    ClearScreensTask(ScreenLoader loader, BaseProject baseProject) {
        this.loader = loader;
        this.baseProject = baseProject;
    }

    @Override
    public void run() {
        baseProject.getScreens().clear();
    }
}
