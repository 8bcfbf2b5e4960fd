/*
 * Runs as a queued task for one file change: it finds the first module whose menu config's real
 * path equals the changed path, has the loader reload that module's menu, and then stops.
 */
package com.telsaria.studio.backend.menu;

import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;

class MenuConfigReloader implements Runnable {
    final FileChangeEvent event;
    final MenuConfigLoader manager;

    MenuConfigReloader(MenuConfigLoader manager, FileChangeEvent event) {
        this.manager = manager;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module module : manager.project.getModules()) {
            MenuConfig menuConfig = module.getMenuConfig();
            // Modules with no loaded menu config are skipped.
            if (menuConfig != null && menuConfig.getRealPath().equals(event.getPath())) {
                manager.load(module, manager.getAppPropertiesLoader(module));
                break;
            }
        }
    }
}
