/*
 * Accepts blank values, null and whitespace-only text included, before calling the subclass hook,
 * so isValidNotEmptyValue never receives blank input.
 */
package com.telsaria.studio.ui.common.validator.ext;

import com.vaadin.data.validator.AbstractStringValidator;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractStringValidatorExt extends AbstractStringValidator {
    public AbstractStringValidatorExt(String errorMessage) {
        super(errorMessage);
    }

    @Override
    protected boolean isValidValue(String value) {
        return StringUtils.isBlank(value) || isValidNotEmptyValue(value);
    }

    protected abstract boolean isValidNotEmptyValue(String value);
}
