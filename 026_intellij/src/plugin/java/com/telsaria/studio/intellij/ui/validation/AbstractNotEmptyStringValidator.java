package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;

/**
 * Checks only a non-empty text; an empty value passes here and is left to RequiredValidator.
 */
public abstract class AbstractNotEmptyStringValidator extends AbstractValueModelValidator<String> {

    protected AbstractNotEmptyStringValidator(String message, JComponent component) {
        super(message, component);
    }

    protected abstract boolean isValidNotEmptyValue(String value);

    @Override
    protected boolean isValidValue(String value) {
        return StringUtils.isEmpty(value) || isValidNotEmptyValue(value);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
}
