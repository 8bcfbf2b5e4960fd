package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class AttributePropertiesPanel$ExistingAttributeNameValidator extends AbstractStringValidatorExt {
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$ExistingAttributeNameValidator(AttributePropertiesPanel panel, String message) {
        super(message);
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // The bean being edited is skipped by identity, so keeping its own name stays valid.
        for (EntityAttribute ea : panel.entity.getAttributes()) {
            if (ea == panel.attributeItem.getBean()) {
                continue;
            }
            if (ea.getName().equals(value)) return false;
        }
        for (EntityAttribute ea : panel.newAttrs) {
            if (panel.attributeItem.getBean() == ea) {
                continue;
            }
            // A new attribute blocks the name only if the entity does not hold that name already.
            // Names the entity already holds were checked in the first loop.
            if (ea.getName().equals(value) && panel.entity.getAttribute(ea.getName()) == null) return false;
        }
        return true;
    }
}
