/*
 * Accepts auto and parent as keywords; any other string must parse as a Vaadin size such as 200px
 * or 50%, and the parser's IllegalArgumentException becomes an InvalidValueException.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;
import com.vaadin.server.SizeWithUnit;

/**
 * Validator for validating suggestion field popup width attribute.
 */
public class SuggestionFieldPopupWidthValidator implements Validator {

    @Override
    public void validate(Object value) throws InvalidValueException {

        String s = (String) value;

        if ("auto".equals(s) || "parent".equals(s))
            return;

        try {
            SizeWithUnit.parseStringSize(s, null);
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException("Invalid size value");
        }
    }
}
