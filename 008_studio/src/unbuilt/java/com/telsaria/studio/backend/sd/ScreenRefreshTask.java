package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.ScreenDescriptor;

import java.nio.file.Path;

/**
 * Re-initializes the first screen whose descriptor or controller matches the changed path.
 */
class ScreenRefreshTask implements Runnable {
    final Path path;
    final ScreenManager manager;

    ScreenRefreshTask(ScreenManager manager, Path path) {
        this.manager = manager;
        this.path = path;
    }

    @Override
    public void run() {
        // Modules are searched in order and only the first screen found is re-initialized; a path
        // matching no screen changes nothing.
        for (AppModule module : manager.app.getModules()) {
            ScreenDescriptor screen = manager.findScreenByPath(module, path);
            if (screen != null) {
                manager.initScreen(screen);
                break;
            }
        }
    }
}
