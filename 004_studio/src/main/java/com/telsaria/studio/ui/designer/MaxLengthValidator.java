/*
 * Checks that a string's length lies between 1 and a fixed maximum, and puts that range into the
 * error message it passes to the base validator.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class MaxLengthValidator extends AbstractStringValidatorExt {

    private final int maxLength;

    public MaxLengthValidator(int maxLength) {
        super("Value length must be between 1 and " + maxLength + " symbols");
        this.maxLength = maxLength;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // Both bounds are inclusive: with maxLength 5, "abcde" passes and "abcdef" fails.
        return value != null &&
                value.length() >= 1 &&
                value.length() <= maxLength;
    }
}
