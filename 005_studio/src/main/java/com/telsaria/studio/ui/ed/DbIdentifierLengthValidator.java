/*
 * Accepts database identifiers whose length lies between 1 and the configured maximum, inclusive.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class DbIdentifierLengthValidator extends AbstractStringValidatorExt {
    private final int identifierMaxLength;

    public DbIdentifierLengthValidator(int identifierMaxLength) {
        super("Value length must be between 1 and " + identifierMaxLength + " symbols");
        this.identifierMaxLength = identifierMaxLength;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // With a maximum of 30, a 30-character value passes and a 31-character one fails.
        return value != null && value.length() >= 1 && value.length() <= identifierMaxLength;
    }
}
