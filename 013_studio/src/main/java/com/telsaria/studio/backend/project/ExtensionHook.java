/*
 * Plugin listener that, when notified, makes its repository add the base project groups
 * contributed by plugins.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;

class ExtensionHook implements com.telsaria.studio.backend.plugin.Listener {
    final BaseProjectsRepo manager;

    ExtensionHook(BaseProjectsRepo manager) {
        this.manager = manager;
    }

    @Override
    public void handle() {
        manager.addBaseProjectGroupsFromPlugins();
    }
}
