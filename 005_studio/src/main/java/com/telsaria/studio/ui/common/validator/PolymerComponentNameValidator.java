/*
 * Requires lowercase names with a hyphen after a first part of at least two characters, e.g.
 * my-button passes, x-foo fails.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.validator.RegexpValidator;

public class PolymerComponentNameValidator extends RegexpValidator {

    public PolymerComponentNameValidator(String errorMsg) {
        super("^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$",errorMsg);
    }
}
