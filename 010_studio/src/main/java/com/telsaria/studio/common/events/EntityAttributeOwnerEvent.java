/*
 * Change-tracking event for an EntityAttribute that carries an owning Entity, which a setter can
 * replace after construction; the tracker watches only the attribute.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

public class EntityAttributeOwnerEvent extends ChangeTrackingEvent<EntityAttribute> {

    private Entity entity;

    public EntityAttributeOwnerEvent(EntityAttribute object, Object source, Entity entity) {
        super(object, source);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
