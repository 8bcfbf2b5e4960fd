package com.telsaria.studio.intellij.ui.validation;

import javax.swing.JComponent;

/**
 * A value model validator of text values: isValidValue receives the text, null included.
 */
public abstract class AbstractStringValidator extends AbstractValueModelValidator<String> {

    protected AbstractStringValidator(String message, JComponent component) {
        super(message, component);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
}
