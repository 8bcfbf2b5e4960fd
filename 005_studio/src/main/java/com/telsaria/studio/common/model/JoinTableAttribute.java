package com.telsaria.studio.common.model;

/**
 * Pairs an entity with one of its related attributes.
 */
public class JoinTableAttribute {

    /**
     * Set only by the constructor; there are no setters.
     */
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
