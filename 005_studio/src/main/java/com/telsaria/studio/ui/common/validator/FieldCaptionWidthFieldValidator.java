package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;

/**
 * Field caption width validator
 */
public class FieldCaptionWidthFieldValidator implements Validator {
    @Override
    public void validate(Object value) throws InvalidValueException {

        if (value == null)
            return;

        String stringValue = String.valueOf(value);

        if (StringUtils.isNotBlank(stringValue)) {
            if (stringValue.startsWith("msg://"))
                return;

            // Cuts at the first px, so 120px becomes 120, while 12.5px or "120 px" still fail
            // parsing.
            if (stringValue.endsWith("px"))
                stringValue = stringValue.substring(0, stringValue.indexOf("px"));

            try {
                Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                throw new InvalidValueException(String.format("Invalid width value \"%s\".\nShould be integer, integer with \"px\" postfix\nor message pack reference to mentioned above value\n(e.g. msg://sizeValue)",stringValue));
            }
        }
    }
}
