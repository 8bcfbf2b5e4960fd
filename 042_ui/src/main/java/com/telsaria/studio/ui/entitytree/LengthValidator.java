/*
 * Checks that a non-empty string holds between 1 and maxLength characters. For example, with
 * maxLength 30 a 31-character value fails with the message built in the constructor.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class LengthValidator extends AbstractStringValidatorExt {

    private final int maxLength;

    public LengthValidator(int maxLength) {
        super("Value length must be between 1 and " + maxLength + " symbols");
        this.maxLength = maxLength;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return value != null && value.length() >= 1 && value.length() <= maxLength;
    }
}
