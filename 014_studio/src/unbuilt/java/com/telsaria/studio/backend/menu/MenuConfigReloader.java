package com.telsaria.studio.backend.menu;

import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.MenuConfig;

/**
 * Reloads the single module whose attached menu file is the changed file; events for other files
 * do nothing.
 */
class MenuConfigReloader implements Runnable {
    final FileChangedEvent event;
    final MenuConfigManager manager;

    MenuConfigReloader(MenuConfigManager manager, FileChangedEvent event) {
        this.manager = manager;
        this.event = event;
    }

    @Override
    public void run() {
        for (AppModule module : manager.app.getModules()) {
            MenuConfig menuConfig = module.getMenuConfig();
            if (menuConfig != null && menuConfig.getRealPath().equals(event.getPath())) {
                manager.loadMenuConfig(module, manager.configFor(module));
                // Stops at the first match, so if two modules share one real file only the first
                // in module order is reloaded.
                break;
            }
        }
    }
}
