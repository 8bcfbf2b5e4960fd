package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

/**
 * Rejects a database identifier longer than the DBMS allows (30 for Oracle, 63 for PostgreSQL).
 */
public class DbIdentifierLengthValidator extends AbstractNotEmptyStringValidator {
    private final int maxLength;

    public DbIdentifierLengthValidator(int maxLength, JComponent component) {
        super("Value length must be between 1 and " + maxLength + " symbols", component);
        this.maxLength = maxLength;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return value.length() <= maxLength;
    }
}
