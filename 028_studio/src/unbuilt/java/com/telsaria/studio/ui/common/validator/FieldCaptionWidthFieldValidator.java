package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;

public class FieldCaptionWidthFieldValidator implements Validator {
    @Override
    public void validate(Object value) {
        if (value == null) {
            return;
        }

        String stringValue = String.valueOf(value);

        if (StringUtils.isNotBlank(stringValue)) {

            if (stringValue.startsWith("msg://")) {
                return;
            }

            if (stringValue.endsWith("px")) {
                // Cuts at the first "px", so "120px" becomes "120" and passes, while "12.5px"
                // becomes "12.5" and fails parsing.
                stringValue = stringValue.substring(0, stringValue.indexOf("px"));
            }

            try {
                Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                throw new InvalidValueException(
                        String.format("Invalid width value \"%s\".\nShould be integer, integer with \"px\" postfix\n" +
                                "or message pack reference to mentioned above value\n(e.g. msg://sizeValue)", stringValue));
            }
        }
    }
}
