/*
 * Accepts a string that is null, empty, or parseable by BigDecimal. For any other string it sets
 * an error message that names the value, so "abc" fails with "Can't convert abc to BigDecimal"
 * while "1.5e3" passes.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.vaadin.data.validator.AbstractStringValidator;

import java.math.BigDecimal;

class DecimalStringValidator extends AbstractStringValidator {
    final BeanValidationLayout layout;

    public DecimalStringValidator(final BeanValidationLayout layout) {
        super("");
        this.layout = layout;
    }

    /**
     * The error message is replaced only on failure, so each failure reports the value that was
     * just rejected.
     */
    protected boolean isValidDecimal(final String s) {
        if (!Strings.isNullOrEmpty(s)) {
            try {
                new BigDecimal(s);
            }
            catch (NumberFormatException e) {
                this.setErrorMessage(String.format("Invalid value. Can't convert %s to BigDecimal.", s));
                return false;
            }
        }
        return true;
    }

    protected boolean isValidValue(final String value) {
        return this.isValidDecimal(value);
    }
}
