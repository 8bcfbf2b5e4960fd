package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

/**
 * Adds nothing to TrackedModel beyond fixing the model type to EntityListener.
 */
public class DescriptorTracker extends TrackedModel<EntityListener> {

    public DescriptorTracker(EntityListener model, Object source) {
        super(model, source);
    }

}
