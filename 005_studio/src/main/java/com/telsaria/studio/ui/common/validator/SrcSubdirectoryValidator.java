/*
 * Accepts lowercase letters, digits and hyphens with at most one slash, e.g. web, web/ or web/app,
 * but not a/b/c.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.validator.RegexpValidator;

public class SrcSubdirectoryValidator extends RegexpValidator {

    private static final String REGEXP = "^([a-z0-9\\-])+(\\/)?([a-z0-9\\-])*$";

    public SrcSubdirectoryValidator(String errorMessage) {
        super(REGEXP, errorMessage);
    }
}
