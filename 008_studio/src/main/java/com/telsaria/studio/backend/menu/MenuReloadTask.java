/*
 * Runnable that finds the first module in the owner's project whose menu config file path equals
 * the changed file's path, and asks the owner to reload that module.
 */
package com.telsaria.studio.backend.menu;

import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;

class MenuReloadTask implements Runnable {
    final FileChangeEvent event;
    final MenuConfigLoader owner;

    MenuReloadTask(MenuConfigLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        // reload the menu config of the module whose config file has changed
        for (Module module : owner.project.getModules()) {
            MenuConfig menuConfig = module.getMenuConfig();
            // Modules with no menu config are skipped, and the break means only the first matching
            // module is reloaded.
            if (menuConfig != null && menuConfig.getRealPath().equals(event.getPath())){
                owner.load(module);
                break;
            }
        }
    }
}
