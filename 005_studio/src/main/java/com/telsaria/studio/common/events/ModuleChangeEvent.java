/*
 * Model change event for a Module. The module goes to the base class and is also kept in a final
 * field of its own, so getModule and getObject return the same reference.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

/**
 * Event class for notification about modules changes
 */
public class ModuleChangeEvent extends ModelChangeEvent<Module> {
    private final Module module;

    public ModuleChangeEvent(Module module, Object source) {
        super(module, source);
        this.module = module;
    }

    public Module getModule() {
        return module;
    }
}
