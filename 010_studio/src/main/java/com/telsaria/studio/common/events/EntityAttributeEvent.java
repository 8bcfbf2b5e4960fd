/*
 * Change-tracking event for an EntityAttribute, optionally naming its owning Entity and a cascade
 * flag.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

public class EntityAttributeEvent extends ChangeTrackingEvent<EntityAttribute> {

    private boolean cascade = false;

    private Entity entity;

    /**
     * The shorter constructors chain to the full one, leaving entity null and cascade false when
     * they are not given.
     */
    public EntityAttributeEvent(EntityAttribute object, Object source) {
        this(object, source, null, false);
    }

    public EntityAttributeEvent(EntityAttribute object, Object source, Entity entity) {
        this(object, source, entity, false);
    }

    public EntityAttributeEvent(EntityAttribute object, Object source, Entity entity, boolean cascade) {
        super(object, source);
        this.entity = entity;
        this.cascade = cascade;
    }

    public boolean getCascade() {
        return cascade;
    }

    /**
     * The owning entity can be replaced after construction; it is not part of what the tracker
     * compares.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
