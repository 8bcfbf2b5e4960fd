package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityDescriptor;

/**
 * Adds nothing to TrackedModel beyond fixing the model type to EntityDescriptor.
 */
public class DescriptorTracker extends TrackedModel<EntityDescriptor> {

    public DescriptorTracker(EntityDescriptor model, Object source) {
        super(model, source);
    }

}
