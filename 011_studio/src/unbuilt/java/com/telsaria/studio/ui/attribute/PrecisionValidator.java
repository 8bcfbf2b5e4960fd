/*
 * Checks a precision value against the item's current scale and rejects a precision smaller than
 * the scale. A value of -1 skips the check. Every failure is reported as InvalidValueException.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.vaadin.data.Validator;

class PrecisionValidator implements Validator {
    final FormFieldFactory factory;

    PrecisionValidator(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void validate(Object value) {
        try {
            Integer scale = (Integer) factory.panel.attributeItem.getItemProperty("scale").getValue();
            Integer precision = (Integer) value;
            // A precision of -1 is accepted without looking at scale.
            if (precision == -1) {
                return;
            }
            // Precision 5 with scale 2 passes, while precision 2 with scale 5 fails.
            if (precision < scale) {
                throw new Validator.InvalidValueException(
                        factory.panel.messages.getMessage("AttributePropertiesPanel.errorPrecisionBiggerScale"));
            }
        } catch (Exception e) {
            // Any exception, including the validation failure above or a wrong value type, is
            // rethrown with its own message as InvalidValueException.
            throw new Validator.InvalidValueException(e.getMessage());
        }
    }
}
