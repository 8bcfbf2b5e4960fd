package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.AddAttributeToEditedEntityHandler;

class EntityPropertiesPanel$AddAttributeHandler implements AddAttributeToEditedEntityHandler {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$AddAttributeHandler(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    /**
     * Adds with false, while the create-window path passes true.
     */
    public void addAttribute(EntityAttribute attribute) {
        this.owner.addAttribute(attribute, false);
    }
}
