/*
 * Uses find rather than matches, so a value fails when the forbidden name pattern occurs anywhere
 * inside it, even as part of a longer name. The host is only stored.
 */
package com.telsaria.studio.ui.ed.validation;

import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.ui.common.validation.text.ValidatedTextField;

/**
 * Rejects values in which the forbidden name pattern finds a match.
 */
class ForbiddenNameValidator extends ValidatedTextField{

    final ValidationHost owner;

    ForbiddenNameValidator(ValidationHost host, String attrName){
        super(attrName);
        this.owner = host;
    }

    @Override
    protected boolean isValidNotEmptyValue(String attrName) {

        return !Patterns.FORBIDDEN_NAME_PATTERN.matcher(attrName).find();

    }
}
