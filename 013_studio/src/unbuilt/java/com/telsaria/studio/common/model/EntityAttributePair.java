/*
 * Pairs a class metadata entity with a property entry; both are set once at construction and have
 * no setters.
 */
package com.telsaria.studio.common.model;

public class EntityAttributePair {
    private ClassMetadata entity;

    private MetaPropertyInfo attribute;

    public EntityAttributePair(ClassMetadata entity, MetaPropertyInfo attribute) {
        this.entity = entity;
        this.attribute = attribute;
    }

    public ClassMetadata getEntity() {
        return entity;
    }

    public MetaPropertyInfo getAttribute() {
        return attribute;
    }
}
