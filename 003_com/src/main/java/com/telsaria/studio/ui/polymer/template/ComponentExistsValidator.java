package com.telsaria.studio.ui.polymer.template;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

/**
 * Rejects a non-empty name that the owner's component creator already reports as existing; empty
 * values are left to the base class.
 */
class ComponentExistsValidator extends AbstractStringValidatorExt {
    final PolymerTemplatePropertiesLayout owner;

    ComponentExistsValidator(PolymerTemplatePropertiesLayout owner, String message) {
        super(message);
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return !owner.componentCreator.componentExists(value, true);
    }
}
