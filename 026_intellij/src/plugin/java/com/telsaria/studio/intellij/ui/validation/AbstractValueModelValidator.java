package com.telsaria.studio.intellij.ui.validation;

import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

/**
 * A value model validator that reports its message on its component when isValidValue rejects the
 * value. A value that is not of getType() is rejected; a hidden component's value passes.
 */
public abstract class AbstractValueModelValidator<T> implements ValueModelValidator {

    private String message;
    private final JComponent component;

    protected AbstractValueModelValidator(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }

    protected abstract boolean isValidValue(T value);

    protected void setErrorMessage(String message) {
        this.message = message;
    }

    public abstract Class<T> getType();

    @Override
    public ValidationInfo validate(Object value) {
        // A field the form hides (setVisibleField) is not checked: the attribute form validates its
        // hidden mappedBy, precision and scale fields too, which a plain attribute leaves empty.
        if (component != null && !component.isVisible()) {
            return null;
        }
        if (value != null && !getType().isInstance(value)) {
            return new ValidationInfo(message, component);
        }
        return isValidValue(getType().cast(value)) ? null : new ValidationInfo(message, component);
    }
}
