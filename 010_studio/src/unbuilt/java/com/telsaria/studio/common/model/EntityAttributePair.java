/*
 * Immutable pairing of an Entity with one EntityAttribute, returned together through two getters.
 */
package com.telsaria.studio.common.model;

public class EntityAttributePair {
    private Entity entity;
    private EntityAttribute attribute;

    public EntityAttributePair(Entity entity, EntityAttribute attribute) {
        this.entity = entity;
        this.attribute = attribute;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }
}
