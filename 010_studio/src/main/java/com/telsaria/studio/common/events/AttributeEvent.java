/*
 * Event carrying one EntityAttribute, fixed at construction because there is no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityAttribute;

public class AttributeEvent {
    private EntityAttribute attribute;

    public AttributeEvent(EntityAttribute attribute) {
        this.attribute = attribute;
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }
}
