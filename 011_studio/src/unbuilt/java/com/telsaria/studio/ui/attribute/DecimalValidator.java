/*
 * Validates text as a decimal: null or empty text passes, any other text must parse as a
 * BigDecimal, and a failure sets an error message naming the value.
 */
package com.telsaria.studio.ui.attribute;

import com.google.common.base.Strings;
import com.vaadin.data.validator.AbstractStringValidator;

import java.math.BigDecimal;

class DecimalValidator extends AbstractStringValidator {
    final ConstraintEditorLayout owner;

    public DecimalValidator(ConstraintEditorLayout owner) {
        super("");
        this.owner = owner;
    }

    /**
     * For example, "1.5e3" parses and passes, while "1,5" throws NumberFormatException and fails.
     */
    protected boolean isDecimal(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            try {
                new BigDecimal(value);
            } catch (NumberFormatException e) {
                setErrorMessage(String.format("Invalid value. Can't convert %s to BigDecimal.", value));
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isValidValue(String value) {
        return isDecimal(value);
    }
}
