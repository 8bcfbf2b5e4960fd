/*
 * Pairs an entity with an entity attribute as a fixed value: both are set once in the constructor
 * and there are no setters.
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
