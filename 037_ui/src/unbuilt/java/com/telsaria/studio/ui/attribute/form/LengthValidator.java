/*
 * Accepts a non-empty length entry only if it is a non-negative whole number or the key of a named
 * length whose mapped value parses as a long.
 */
package com.telsaria.studio.ui.attribute.form;

import com.google.common.primitives.Longs;
import com.telsaria.studio.ui.common.validation.fields.AbstractFieldValidator;

class LengthValidator extends AbstractFieldValidator {

    final AttributePropertiesPanel panel;

    public LengthValidator(AttributePropertiesPanel panel) {
        super("This is not valid length");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        try {
            // For example, "255" and "0" pass and "-1" fails, while "10.5" throws and goes on to
            // the named-length lookup.
            Long len = Long.parseLong(value);
            return len >= 0;
        } catch (NumberFormatException e) {
            // a non-numeric length may be a named constant
            if (panel.namedLengths != null && panel.namedLengths.containsKey(value)) {
                String length = (String) panel.namedLengths.get(value);
                // A named length with a null or non-numeric value fails; a negative mapped value
                // still parses and passes.
                return length != null && Longs.tryParse(length) != null;
            }
        }

        return false;
    }
}
