/*
 * Reloads the screen that owns a changed file: each module of the loader's project is asked in
 * turn for a screen at the path, and the first one found is reloaded.
 */
package com.telsaria.studio.backend.screendesigner;

import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

class ScreenFileRefresher implements Runnable {
    final Path path;
    final ScreenLoader screenManager;

    ScreenFileRefresher(ScreenLoader screenManager, Path path) {
        this.screenManager = screenManager;
        this.path = path;
    }

    @Override
    public void run() {
        for (Module module : screenManager.project.getModules()) {
            Screen screen = screenManager.getScreen(module, path);
            if (screen != null) {
                screenManager.load(screen);
                // Stops after the first match, so a path belonging to screens in several modules
                // reloads only the first module's screen.
                break;
            }
        }
    }
}
