/*
 * Reloads the menu configuration of the first module whose loaded menu file's real path equals the
 * changed file's path. MenuConfigManager runs it under the project lock for each file change
 * event. Modules without a loaded menu are skipped, and an unrelated file triggers nothing.
 */
package com.telsaria.studio.backend.menu;

import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.XmlResource2;

class MenuConfigReloader implements Runnable {
    final FileChangeEvent event;
    final MenuConfigManager owner;
    
    MenuConfigReloader(MenuConfigManager editor, FileChangeEvent event) {
        this.owner = editor;
        this.event = event;
    }
    
    @Override
    public void run() {
        for (AbstractModule module : owner.app.getModules()) {
            XmlResource2 mcXml = module.getMenuConfig();
            if (mcXml != null && mcXml.getRealPath().equals(event.getPath())) {
                owner.loadMenuConfig(module, owner.propsFor(module));
                break;
            }
        }
    }
}
