/*
 * Rejects a missing value for its component. Any other object passes, including whitespace text
 * such as "  ".
 */
package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

/**
 * A value is missing when it is null or "".
 */
public class RequiredValidator extends AbstractValueModelValidator<Object> {

    public RequiredValidator(String message, JComponent component) {
        super(message, component);
    }

    @Override
    protected boolean isValidValue(Object value) {
        return value != null && !"".equals(value);
    }

    @Override
    public Class<Object> getType() {
        // Object accepts every value, so the base class's type check never rejects anything here.
        return Object.class;
    }
}
