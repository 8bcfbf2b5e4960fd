/*
 * Pairs an entity attribute with an integer index, exposing both as bean properties whose names
 * are kept in the two constants.
 */
package com.telsaria.studio.ui.ed.name;

import com.telsaria.studio.common.model.EntityAttribute;

public class InstanceNameAttribute {
    /**
     * The constant values match the getter property names, so they can be used where a property
     * must be named by a string.
     */
    public static final String ENTITY_ATTRIBUTE = "entityAttribute";
    public static final String INDEX = "index";

    private EntityAttribute entityAttribute;
    private int index;

    public InstanceNameAttribute(EntityAttribute entityAttribute, int index) {
        this.entityAttribute = entityAttribute;
        this.index = index;
    }

    public EntityAttribute getEntityAttribute() {
        return entityAttribute;
    }

    public void setEntityAttribute(EntityAttribute entityAttribute) {
        this.entityAttribute = entityAttribute;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        // Shows the attribute's own text; a null entityAttribute makes this throw
        // NullPointerException.
        return entityAttribute.toString();
    }
}
