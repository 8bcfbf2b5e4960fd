/*
 * Reloads the menu of the project module that owns a changed menu file. It walks the project's
 * modules, skips those without a menu config, and reloads the first one whose menu file path
 * equals the event's path, using that module's property loader.
 */
package com.telsaria.studio.backend.menu;

import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;

public class MenuFileReloadTask implements Runnable {
    final FileChangeEvent fileEvent;
    final MenuConfigLoader manager;

    public MenuFileReloadTask(MenuConfigLoader manager, FileChangeEvent fileEvent) {
        this.manager = manager;
        this.fileEvent = fileEvent;
    }

    @Override
    public void run() {
        // find the module that contains the file
        for (Module module : manager.project.getModules()) {
            MenuConfig menuConfig = module.getMenuConfig();

            if (menuConfig == null) continue;

            // This is a plain equals on the two paths, so the event must carry the path in the
            // same form as the stored real path. The break stops at the first owner.
            if (menuConfig.getRealPath().equals(fileEvent.getPath())) {
                manager.load(module, manager.getAppPropertiesLoader(module));
                break;
            }
        }
    }
}
