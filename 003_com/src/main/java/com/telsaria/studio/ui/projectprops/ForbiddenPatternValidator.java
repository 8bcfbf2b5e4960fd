/*
 * Validates a string by rejecting it when a given regular expression occurs anywhere in it, and
 * reports the message passed to the constructor.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ForbiddenPatternValidator extends AbstractStringValidatorExt {
    private Pattern pattern;
    final AdvancedProjectPropertiesPanel presenter;

    public ForbiddenPatternValidator(AdvancedProjectPropertiesPanel presenter, String errorMessage, Pattern pattern) {
        super(errorMessage);
        this.presenter = presenter;
        this.pattern = pattern;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // find() searches for the pattern anywhere rather than requiring a full match, so with
        // pattern \s the value "a b" is rejected and "ab" passes.
        Matcher matcher = this.pattern.matcher(value);
        return !matcher.find();
    }
}
