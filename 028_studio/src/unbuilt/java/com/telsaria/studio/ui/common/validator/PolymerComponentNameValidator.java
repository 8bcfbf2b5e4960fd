/*
 * Accepts lowercase names like "my-button" that start with a letter and have a hyphen after at
 * least two characters.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.validator.RegexpValidator;

public class PolymerComponentNameValidator extends RegexpValidator {

    public PolymerComponentNameValidator(String errorMessage) {
        super("^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$", errorMessage);
    }
}
