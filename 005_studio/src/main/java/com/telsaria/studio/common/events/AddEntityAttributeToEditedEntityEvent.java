/*
 * Holds one EntityAttribute, set in the constructor and read through getAttribute.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityAttribute;

public class AddEntityAttributeToEditedEntityEvent {

    private EntityAttribute attribute;

    public AddEntityAttributeToEditedEntityEvent(EntityAttribute attribute) {
        this.attribute = attribute;
    }

    public EntityAttribute getAttribute() {
        return attribute;
    }
}
