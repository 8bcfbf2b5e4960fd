package com.telsaria.studio.backend.screendesigner;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

/**
 * Reloads the first screen whose xml or controller is at the changed path. At most one screen is
 * reloaded per change.
 */
class ScreenFileRefresher implements Runnable {
    final Path path;
    final ScreenManager screenManager;

    ScreenFileRefresher(ScreenManager screenManager, Path path) {
        this.screenManager = screenManager;
        this.path = path;
    }

    @Override
    public void run() {
        for (Module module : screenManager.application.getModules()) {
            Screen screen = screenManager.findScreenByPath(module, path);
            if (screen != null) {
                screenManager.loadScreen(screen);
                break;
            }
        }
    }
}
