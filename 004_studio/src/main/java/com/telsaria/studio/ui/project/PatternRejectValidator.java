/*
 * String validator that fails a value whenever a given regular expression occurs anywhere in it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.util.regex.Pattern;

class PatternRejectValidator extends AbstractStringValidatorExt {
    private Pattern pattern;
    final AdvancedProjectPropertiesPanel panel;

    public PatternRejectValidator(AdvancedProjectPropertiesPanel panel, String errorMessage, Pattern pattern) {
        super(errorMessage);
        this.panel = panel;
        this.pattern = pattern;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // find() searches for any occurrence, not a whole-string match, so with the pattern \s the
        // value "a b" is rejected while "ab" passes.
        return !pattern.matcher(value).find();
    }
}
