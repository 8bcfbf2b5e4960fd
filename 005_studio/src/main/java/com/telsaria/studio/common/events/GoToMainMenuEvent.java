package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

/**
 * Requests navigation to the main menu editor of the module.
 */
public class GoToMainMenuEvent {
    private final Module module;

    public GoToMainMenuEvent(Module module) {
        this.module = module;
    }

    public Module getModule() {
        return module;
    }
}
