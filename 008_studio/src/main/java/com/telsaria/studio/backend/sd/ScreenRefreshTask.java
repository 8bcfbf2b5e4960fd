/*
 * Runs one refresh for a changed file: it walks the loader's project modules in order, asks the
 * loader for the screen tied to the path in each, and reloads only the first match.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

/**
 * Re-initializes the first screen whose descriptor or controller matches the changed path.
 */
class ScreenRefreshTask implements Runnable {
    final Path path;
    final ScreenLoader manager;

    ScreenRefreshTask(ScreenLoader manager, Path path) {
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
