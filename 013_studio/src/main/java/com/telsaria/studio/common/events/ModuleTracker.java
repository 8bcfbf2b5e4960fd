package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

/**
 * Adds nothing to TrackedModel beyond fixing the model type to Enum.
 */
public class ModuleTracker extends TrackedModel<Enum> {

    public ModuleTracker(Enum model, Object source) {
        super(model, source);
    }

}
