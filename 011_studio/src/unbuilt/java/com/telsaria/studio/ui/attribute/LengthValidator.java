/*
 * Validates a non-empty length entry. A number above zero passes, so "255" passes while "0" and
 * "-5" fail. Text that isn't a long passes only if it is a key of attributeNames whose mapped
 * value parses as a long, whatever its sign.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.google.common.primitives.Longs;
import com.telsaria.studio.ui.common.components.validation.ValidatedTextField;

class LengthValidator extends ValidatedTextField {

    final AttributePropertiesPanel panel;

    public LengthValidator(AttributePropertiesPanel attributePropertiesPanel) {
        super("This is not valid length");
        panel = attributePropertiesPanel;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        try {
            return Long.valueOf(Long.parseLong(value)) > 0;
        } catch (NumberFormatException e) {
            if (panel.attributeNames != null && panel.attributeNames.containsKey(value)) {
                String appPropertyName = panel.attributeNames.get(value);
                return appPropertyName != null && Longs.tryParse(appPropertyName) != null;
            } else
                return false;
        }
    }
}
