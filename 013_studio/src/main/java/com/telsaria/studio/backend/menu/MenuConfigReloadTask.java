/*
 * Reloads the menu configuration of the first module whose menu config file path equals the
 * changed file's path, by calling the owner's load method; when no module matches, nothing
 * happens.
 */
package com.telsaria.studio.backend.menu;

import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Module;

class MenuConfigReloadTask implements Runnable {
    final FileChangeEvent event;
    final MenuConfigLoader owner;

    MenuConfigReloadTask(MenuConfigLoader owner, FileChangeEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        for (Module module : owner.project.getModules()) {
            if (module.getMenuConfig() != null
                    && module.getMenuConfig().getRealPath().equals(event.getPath())) {
                owner.load(module);
                // The loop stops at the first match, so at most one module is reloaded for each
                // event.
                break;
            }
        }
    }
}
