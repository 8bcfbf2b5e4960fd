/*
 * Pairs an entity with one of its attributes. Both are set in the constructor and only read
 * afterward, since there are no setters.
 */
package com.telsaria.studio.backend.model;

public class JoinTableAttribute {
    private Entity entity;
    private EntityAttribute attribute;

    public JoinTableAttribute(Entity entity, EntityAttribute attribute) {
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
