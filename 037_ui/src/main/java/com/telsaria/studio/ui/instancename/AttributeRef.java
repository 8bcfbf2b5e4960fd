/*
 * A mutable holder that pairs an entity attribute with an integer position and has a getter and
 * setter for each.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.common.model.EntityAttribute;

public class AttributeRef {
    public static final String KIND_ATTRIBUTE = "entityAttribute";
    public static final String KIND_INDEX = "index";

    private EntityAttribute attribute;
    private int position;

    public AttributeRef(EntityAttribute attribute, int position) {
        this.attribute = attribute;
        this.position = position;
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(EntityAttribute attribute) {
        this.attribute = attribute;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Only the attribute is printed, so two refs to the same attribute at different positions look
     * alike; a null attribute makes this throw NullPointerException.
     */
    @Override
    public String toString() {
        return attribute.toString();
    }
}
