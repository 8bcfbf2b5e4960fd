package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

/**
 * Adds nothing to TrackedModel beyond fixing the model type to Entity.
 */
public class EntityTypeTracker extends TrackedModel<Entity> {

    public EntityTypeTracker(Entity model, Object source) {
        super(model, source);
    }

}
