package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

/**
 * Posted when the menu config of the module has been loaded.
 */
public class MenuConfigLoadedEvent {
    private final Module module;

    public MenuConfigLoadedEvent(Module module) {
        this.module = module;
    }

    public Module getModule() {
        return module;
    }
}
