/*
 * Accepts names that start with a lowercase letter followed by word characters: "firstName" and
 * "first_name2" pass, while "FirstName" and "2name" fail.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

public class AttributeNameFormatValidator extends AbstractStringValidatorExt {

    String PATTERN = "\\b[a-z]+[\\w\\d_]*";

    public AttributeNameFormatValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    protected boolean isValidNotEmptyValue(String o) {
        return o != null && o.matches(PATTERN);
    }
}
