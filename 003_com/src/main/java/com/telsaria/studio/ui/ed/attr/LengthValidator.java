/*
 * Accepts a length that is either a positive whole number or the name of a static variable whose
 * value parses as a long.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.primitives.Longs;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class LengthValidator extends AbstractStringValidatorExt {
    final AttributePropertiesPanel panel;

    public LengthValidator(AttributePropertiesPanel panel) {
        super("This is not valid length");
        this.panel = panel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        try {
            // For example, "255" passes, while "0" and "-5" fail.
            return (Long.valueOf(value) > 0);
        } catch (NumberFormatException e) {
            // Non-numbers, and numbers too large for a long, fall through to this lookup. If
            // allStaticVars is null, the value is rejected.
            if (panel.allStaticVars != null && panel.allStaticVars.containsKey(value)) {
                String prop = panel.allStaticVars.get(value);
                return prop != null && Longs.tryParse(prop) != null;
            }
            return false;
        }
    }
}
