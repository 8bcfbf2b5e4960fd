/*
 * Reloads the screen that owns a changed file: run walks the project's modules in order and asks
 * the loader for a screen matching the path in each. Only the first match is loaded, and later
 * modules are not checked.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

class ScreenFileRefresher implements Runnable {

    final Path path;
    final ScreenLoader manager;

    ScreenFileRefresher(ScreenLoader manager, Path path) {
        this.manager = manager;
        this.path = path;
    }

    @Override
    public void run() {
        for (Module module : manager.project.getModules()) {
            Screen screen = manager.getScreen(module, path);
            if (screen != null) {
                manager.load(screen);
                break;
            }
        }
    }
}
