package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

/**
 * Reinitializes the first screen whose XML or controller is the changed file; other screens
 * sharing that file are not reloaded.
 */
class ScreenReloadTask implements Runnable {

    final Path path;
    final ScreenManager screenManager;

    ScreenReloadTask(ScreenManager screenManager, Path path) {
        this.screenManager = screenManager;
        this.path = path;
    }

    @Override
    public void run() {
        for (AbstractModule m : screenManager.application.getModules()) {
            Screen s = screenManager.findScreenByPath(m, path);
            if (s != null) {
                screenManager.initializeScreen(s);
                return;
            }
        }
    }
}
