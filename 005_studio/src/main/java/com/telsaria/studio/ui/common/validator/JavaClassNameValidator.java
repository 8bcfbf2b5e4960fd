/*
 * Requires the name to start with an uppercase ASCII letter followed by word characters or $, e.g.
 * OrderLine passes, orderLine fails.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.validator.RegexpValidator;

public class JavaClassNameValidator extends RegexpValidator {
    public static final String CLASS_NAME_REGEXP = "\\b[A-Z]+[\\w\\d_$]*";

    public JavaClassNameValidator() {
        super(CLASS_NAME_REGEXP, "This is not a valid class name");
    }
}
