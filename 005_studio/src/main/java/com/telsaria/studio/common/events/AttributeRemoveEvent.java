package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

/**
 * Posted for an attribute removed from an entity. The entity may be null.
 */
public class AttributeRemoveEvent extends ModelChangeEvent<EntityAttribute> {
    private Entity entity;

    public AttributeRemoveEvent(EntityAttribute object, Object source, Entity entity) {
        super(object, source);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Lets the owning entity be attached after the event is created.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
