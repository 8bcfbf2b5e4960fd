/*
 * Mutable event holding one Entity, which handlers read through the getter and can replace with
 * the setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;

public class EntityChangedEvent {
    private Entity entity;

    public EntityChangedEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
