/*
 * Wraps one EntityAttribute in an immutable-by-interface event; the constructor stores it and
 * getAttribute returns that same reference, null included.
 */
package com.telsaria.studio.backend.events;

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
