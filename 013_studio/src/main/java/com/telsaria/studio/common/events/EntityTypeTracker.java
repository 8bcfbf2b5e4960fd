package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassMetadata;

/**
 * Adds nothing to TrackedModel beyond fixing the model type to ClassMetadata.
 */
public class EntityTypeTracker extends TrackedModel<ClassMetadata> {

    public EntityTypeTracker(ClassMetadata model, Object source) {
        super(model, source);
    }

}
