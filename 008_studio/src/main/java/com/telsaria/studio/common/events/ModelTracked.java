/*
 * Tracks a Module for change detection and also keeps it in a field of its own.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

public class ModelTracked extends Tracked<Module> {

    /**
     * Holds the same reference as the inherited object field, but is final here.
     */
    private final Module model;

    public ModelTracked(Module model, Object source) {
        super(model, source);
        this.model = model;
    }

    public Module getModel() {
        return model;
    }
}
