/*
 * Reacts to a file change by calling loader.load() when the changed path is the screen config file
 * of one of the loader's project modules.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.sd.RegisteredScreensLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ScreenConfig;

public class RefreshModuleScreensTask implements Runnable {
    final FileChangeEvent event;
    final RegisteredScreensLoader loader;

    public RefreshModuleScreensTask(RegisteredScreensLoader loader, FileChangeEvent event) {
        this.loader = loader;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module module : loader.project.getModules()) {
            ScreenConfig screenFile = module.getScreenConfig();
            // Modules with no config, or with only a stub, are skipped, and the real path must
            // equal the event path. The break limits load() to one call per event even if several
            // modules share the file.
            if (screenFile != null
                    && !(screenFile instanceof Module.ScreenConfigStub)
                    && screenFile.getRealPath().equals(event.getPath())) {
                loader.load();
                break;
            }
        }
    }
}
