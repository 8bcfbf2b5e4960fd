package com.telsaria.studio.intellij.ui.validation;

import com.intellij.openapi.ui.ValidationInfo;

/**
 * Checks a value model's value; FormValueModel.validate() drops null results, so null means valid.
 */
public interface ValueModelValidator {

    ValidationInfo validate(Object value);
}
