/*
 * Accepts strings whose length runs from 1 up to the configured maximum and puts that bound into
 * the error message; with a maximum of 30, a 31-character name fails.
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
    protected boolean isValidNotEmptyValue(String s) {
        return s != null && s.length() >= 1 && s.length() <= identifierMaxLength;
    }
}
