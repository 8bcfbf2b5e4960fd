/*
 * Couples an Entity with an Attribute so a caller can pass both together. Both references are
 * fixed at construction and exposed only through getters.
 */
package com.telsaria.studio.common.model;

public class EntityAttributePair {
    private Entity entity;
    private Attribute attribute;

    public EntityAttributePair(Entity entity, Attribute attribute) {
        this.entity = entity;
        this.attribute = attribute;
    }

    public Entity getEntity() {
        return entity;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
