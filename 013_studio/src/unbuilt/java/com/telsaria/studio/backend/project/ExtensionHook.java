package com.telsaria.studio.backend.project;

/**
 * Listener registered for "baseProjectsGroup". Every event appends the extension groups again.
 */
class ExtensionHook implements com.telsaria.studio.backend.plugin.Listener {
    final BaseProjectsManager manager;

    ExtensionHook(BaseProjectsManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle() {
        manager.addExtensionGroups();
    }
}
