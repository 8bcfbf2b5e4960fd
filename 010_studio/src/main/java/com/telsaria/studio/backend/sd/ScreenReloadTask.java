/*
 * Reloads the screen that owns one changed file. Run walks the project's modules in order and asks
 * the loader for a screen matching the path in each. It loads only the first match and then stops;
 * when no module yields a screen, nothing happens.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

class ScreenReloadTask implements Runnable {

    final Path path;
    final ScreenLoader screenManager;

    ScreenReloadTask(ScreenLoader screenManager, Path path) {
        this.screenManager = screenManager;
        this.path = path;
    }

    @Override
    public void run() {
        for (Module module : screenManager.project.getModules()) {
            Screen screen = screenManager.getScreen(module, path);
            if (screen != null) {
                screenManager.load(screen);
                return;
            }
        }
    }
}
