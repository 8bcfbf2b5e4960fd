/*
 * Pairs an entity attribute with an int position, and both can be changed after construction.
 * toString returns the attribute's own text, so a list widget showing this object shows the
 * attribute. The two constants are string keys for these two values.
 */
package com.telsaria.studio.ui.ed.instancename;

import com.telsaria.studio.common.model.EntityAttribute;

public class AttributeIndex {

    public static final String attributeKey = "entityAttribute";
    public static final String indexKey = "index";

    private EntityAttribute attribute;
    private int index;

    public AttributeIndex(EntityAttribute attribute, int index) {
        this.attribute = attribute;
        this.index = index;
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(EntityAttribute attribute) {
        this.attribute = attribute;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return attribute.toString();
    }
}
