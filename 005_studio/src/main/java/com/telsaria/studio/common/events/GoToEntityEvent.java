/*
 * Holds one entity reference, fixed in the constructor, that whoever handles the event reads back
 * through getEntity.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

/**
 * Requests navigation to the entity's designer.
 */
public class GoToEntityEvent {
    private final Entity entity;

    public GoToEntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
