/*
 * Checks a scale value: -1 is accepted, negatives are rejected, and a scale greater than the
 * item's current precision is rejected. Unexpected failures become a generic validation error.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.vaadin.data.Validator;

class ScaleValidator implements Validator {
    final FormFieldFactory factory;

    ScaleValidator(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void validate(Object value) {
        try {
            int scale = (Integer) value;
            // A scale of -1 is accepted without further checks.
            if (scale == -1) {
                return;
            }
            if (scale < 0) {
                throw new Validator.InvalidValueException(
                        factory.panel.messages.getMessage("AttributePropertiesPanel.errorScaleZero"));
            }
            // Scale 3 with precision 10 passes, while scale 12 with precision 10 fails.
            if (scale > (Integer) factory.panel.attributeItem.getItemProperty("precision").getValue()) {
                throw new Validator.InvalidValueException(
                        factory.panel.messages.getMessage("AttributePropertiesPanel.errorPrecisionBiggerScale"));
            }
        } catch (Validator.InvalidValueException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as a non-integer or missing value, get a fixed English
            // message instead.
            throw new Validator.InvalidValueException("Scale must be less or equal to precision");
        }
    }
}
