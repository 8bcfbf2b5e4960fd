/*
 * Accepts dot-separated segments of lowercase letters, digits and underscores, each starting with
 * a letter, such as com.acme.app. A name that passes the pattern is then split on dots and
 * rejected if JavaParser.isReservedKeyword flags any segment.
 */
package com.telsaria.studio.ui.common.validator;

import com.telsaria.studio.backend.ast.java.JavaParser;
import com.vaadin.data.validator.RegexpValidator;

public class JavaPackageNameValidator extends RegexpValidator {
    private static final String PACKAGE_NAME_REGEXP = "\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$";

    public JavaPackageNameValidator() {
        super(PACKAGE_NAME_REGEXP, "This is not a valid package name");
    }

    @Override
    protected boolean isValidValue(String value) {
        boolean validString = super.isValidValue(value);

        if (!validString) {
            return false;
        }

        String[] parts = value.split("\\.");
        for (String part : parts) {
            if (JavaParser.isReservedKeyword(part)) {
                return false;
            }
        }

        return true;
    }
}
