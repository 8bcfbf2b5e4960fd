/*
 * Accepts null or empty input, an integer, or true/false in any case: "12" and "TRUE" pass, while
 * "yes" or a number beyond int range is rejected.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;

public class UnusedPropertiesVerticalValidator implements Validator {
    @Override
    public void validate(Object value) {
        String stringValue = (String) value;

        if (StringUtils.isEmpty(stringValue)) {
            return;
        }

        try {
            Integer.valueOf(stringValue);
        } catch (NumberFormatException e) {
            if (!stringValue.equalsIgnoreCase("true") && !stringValue.equalsIgnoreCase("false")) {
                throw new Validator.InvalidValueException("Value should be integer or boolean (true/false)");
            }
        }
    }
}
