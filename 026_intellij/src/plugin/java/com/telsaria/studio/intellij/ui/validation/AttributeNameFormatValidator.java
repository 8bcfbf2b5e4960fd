package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

/**
 * The whole name must match, starting with a lowercase letter: "name1" passes, "Name" fails. An empty
 * name is left to RequiredValidator.
 */
public class AttributeNameFormatValidator extends AbstractNotEmptyStringValidator {
    private static final String PATTERN = "\\b[a-z]+[\\w\\d_]*";

    public AttributeNameFormatValidator(String message, JComponent component) {
        super(message, component);
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        return value.matches(PATTERN);
    }
}
