/*
 * Model change event for an EntityAttribute that can also name an Entity and mark the attribute as
 * new.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

public class AttributeChangeEvent extends ModelChangeEvent<EntityAttribute> {
    private boolean isNew = false;
    private Entity entity;

    /**
     * The shorter constructors delegate to the four-argument one with a null entity and isNew
     * false. The entity can still be supplied later through setEntity.
     */
    public AttributeChangeEvent(EntityAttribute object, Object source) {
        this(object, source, null, false);
    }

    public AttributeChangeEvent(EntityAttribute object, Object source, Entity entity) {
        this(object, source, entity, false);
    }

    public AttributeChangeEvent(EntityAttribute object, Object source, Entity entity, boolean isNew) {
        super(object, source);
        this.entity = entity;
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
