/*
 * Validator for identifiers that must begin with lowercase letters: a value passes only when the
 * whole string matches the pattern, and null fails.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class IdentifierValidator extends AbstractStringValidatorExt {
    /**
     * String.matches applies the pattern to the whole input, so "order_id2" passes while "Order",
     * "1order" and "order-id" fail; "\\w" already includes digits and underscore.
     */
    String pattern = "\\b[a-z]+[\\w\\d_]*";

    public IdentifierValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    protected boolean isValidNotEmptyValue(String constraintName) {
        // Null is rejected here instead of being passed to matches, which would throw
        // NullPointerException.
        if (constraintName == null)
            return false;

        return constraintName.matches(pattern);
    }
}
