/*
 * Accepts an empty or null value, any string Integer.valueOf parses, or true/false in any letter
 * case; other input, including whitespace-only text or padded numbers such as " 5", is rejected.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;

/**
 * Help validator for Unused properties layout attribute
 */
public class UnusedPropertiesVerticalValidator implements Validator {
    @Override
    public void validate(Object value) throws InvalidValueException {

        String stringValue = (String) value;

        if (StringUtils.isEmpty(stringValue))
            return;

        try {
            Integer.valueOf(stringValue);
        } catch (NumberFormatException ex) {
            if (!(stringValue.equalsIgnoreCase("true")|| stringValue.equalsIgnoreCase("false")))
                throw new InvalidValueException("Value should be integer or boolean (true/false)");
        }
    }
}
