/*
 * Accepts "auto", "parent" or any size text that Vaadin's SizeWithUnit can parse, such as "200px";
 * a parse failure becomes a Validator.InvalidValueException.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;
import com.vaadin.server.SizeWithUnit;

public class SuggestionFieldPopupWidthValidator implements com.vaadin.data.Validator {
    @Override
    public void validate(Object value) {
        String width = (String) value;

        if ("auto".equals(width) || "parent".equals(width)) return;

        try {
            SizeWithUnit.parseStringSize(width, null);
        } catch (IllegalArgumentException e) {
            throw new Validator.InvalidValueException("Invalid size value");
        }
    }
}
