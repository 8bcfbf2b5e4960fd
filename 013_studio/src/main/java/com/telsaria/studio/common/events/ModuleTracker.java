package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassDescriptor;

/**
 * Adds nothing to TrackedModel beyond fixing the model type to ClassDescriptor.
 */
public class ModuleTracker extends TrackedModel<ClassDescriptor> {

    public ModuleTracker(ClassDescriptor model, Object source) {
        super(model, source);
    }

}
