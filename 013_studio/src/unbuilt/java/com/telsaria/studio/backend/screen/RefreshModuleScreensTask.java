package com.telsaria.studio.backend.screen;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.EmptyScreenConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.XmlFile;

/**
 * Reloads all project screens when the changed path is a module's screen config file. Empty
 * configs never match. It stops at the first match, so one event reloads at most once.
 */
class RefreshModuleScreensTask implements Runnable {
    final FileChangeEvent event;
    final ScreenLoader loader;

    RefreshModuleScreensTask(ScreenLoader loader, FileChangeEvent event) {
        this.loader = loader;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module module : loader.project.getModules()) {
            XmlFile screenFile = module.getScreenConfig();
            if (screenFile != null
                    && !(screenFile instanceof EmptyScreenConfig)
                    && screenFile.getRealPath().equals(event.getPath())) {
                loader.loadScreens(true);
                break;
            }
        }
    }
}
