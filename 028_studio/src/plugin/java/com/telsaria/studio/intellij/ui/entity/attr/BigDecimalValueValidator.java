/*
 * Checks that a non-empty string parses as a BigDecimal, and treats null and empty input as valid
 * so that whether a value is required is left to other validators.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;

import java.math.BigDecimal;

import javax.swing.JComponent;

class BigDecimalValueValidator extends AbstractStringValidator {
    public BigDecimalValueValidator(JComponent component) {
        super("", component);
    }

    @Override
    protected boolean isValidValue(String value) {
        if (!Strings.isNullOrEmpty(value)) {
            try {
                new BigDecimal(value);
            } catch (NumberFormatException e) {
                // The message is built for each rejected value and replaces the empty one given to
                // the superclass; "1.5E3" passes, while "1,5" fails here.
                setErrorMessage(String.format("Invalid value. Can't convert %s to BigDecimal.", value));
                return false;
            }
        }
        return true;
    }
}
