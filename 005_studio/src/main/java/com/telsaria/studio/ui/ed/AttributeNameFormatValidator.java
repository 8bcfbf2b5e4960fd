/*
 * Validates attribute names: a run of lowercase ASCII letters followed by word characters.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class AttributeNameFormatValidator extends AbstractStringValidatorExt {
    String PATTERN = "\\b[a-z]+[\\w\\d_]*";

    public AttributeNameFormatValidator(String s) {
        super(s);
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // matches() requires the whole value to fit, so "price2" passes while "Price" and "2price"
        // fail.
        return value != null && value.matches(PATTERN);
    }
}
