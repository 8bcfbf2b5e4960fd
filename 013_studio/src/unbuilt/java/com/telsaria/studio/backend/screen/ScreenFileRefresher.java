package com.telsaria.studio.backend.screen;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

class ScreenFileRefresher implements Runnable {

    final Path path;
    final ScreenManager manager;

    ScreenFileRefresher(ScreenManager manager, Path path) {
        this.manager = manager;
        this.path = path;
    }

    @Override
    public void run() {
        // Stops at the first module that maps the path to a screen, so each change re-initializes
        // at most one screen.
        for (Module module : manager.app.getModules()) {
            Screen screen = manager.findScreenByPath(module, path);
            if (screen != null) {
                manager.initScreen(screen);
                break;
            }
        }
    }
}
