package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

/**
 * Rejects a name that the language of the edited class reserves. Without a checker (no language
 * service for the class) every name passes.
 */
public class ReservedKeywordValidator extends AbstractNotEmptyStringValidator {
    private final ReservedKeywordChecker checker;

    public ReservedKeywordValidator(String message, JComponent component, ReservedKeywordChecker checker) {
        super(message, component);
        this.checker = checker;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return checker == null || !checker.isReservedKeyword(value);
    }
}
