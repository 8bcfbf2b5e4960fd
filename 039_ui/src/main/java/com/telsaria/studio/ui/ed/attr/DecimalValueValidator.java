/*
 * Validates a text field's string as a decimal: a disabled field or null or empty text always
 * passes, and any other text must parse as a BigDecimal or the error message names the rejected
 * text.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.ui.TextField;

import java.math.BigDecimal;

class DecimalValueValidator extends AbstractStringValidator {

    final BeanValidationLayout owner;
    private TextField field;

    public DecimalValueValidator(BeanValidationLayout layout, TextField field) {
        // Starts with an empty message; validateDecimal sets the real one each time parsing fails.
        super("");
        owner = layout;
        this.field = field;
    }

    protected boolean validateDecimal(String value) {
        if (field.isEnabled() && !Strings.isNullOrEmpty(value)) {
            try {
                new BigDecimal(value);
            } catch (NumberFormatException nfe) {
                setErrorMessage(String.format("Invalid value. Can't convert %s to BigDecimal.", value));
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isValidValue(String value) {
        return validateDecimal(value);
    }
}
