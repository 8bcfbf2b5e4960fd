package com.telsaria.studio.backend.menu;

import com.telsaria.studio.common.event.MenuFileChangedEvent;
import com.telsaria.studio.common.model.XmlResource;
import com.telsaria.studio.common.model.AppModule;

/**
 * Reloads the menu of the module whose config file has the changed path. The event path must equal
 * the resolved real path to match. The first match wins, and no match does nothing.
 */
class MenuFileReloadTask implements Runnable {
    final MenuFileChangedEvent fileEvent;
    final MenuConfigManager manager;

    MenuFileReloadTask(MenuConfigManager manager, MenuFileChangedEvent fileEvent) {
        this.manager = manager;
        this.fileEvent = fileEvent;
    }

    @Override
    public void run() {
        // find the module that contains the file
        for (AppModule module : manager.app.getModules()) {
            XmlResource menuConfig = module.getMenuConfig();

            if (menuConfig == null) continue;

            if (menuConfig.getRealPath().equals(fileEvent.getPath())) {
                manager.loadMenuConfig(module, manager.sourceFor(module));
                break;
            }
        }
    }
}
