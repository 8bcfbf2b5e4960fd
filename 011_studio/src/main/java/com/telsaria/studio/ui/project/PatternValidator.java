/*
 * String validator that accepts a value only when the stored regular expression matches no part of
 * it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.util.regex.Pattern;

class PatternValidator extends AbstractStringValidatorExt {
    private Pattern pattern;

    public PatternValidator(AdvancedProjectPropertiesPanel advancedProjectPropertiesPanel, String context, Pattern pattern) {
        super(context);
        this.owner = advancedProjectPropertiesPanel;
        this.pattern = pattern;
    }

    final AdvancedProjectPropertiesPanel owner;

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // find() looks for a match anywhere in the value, not a whole-string match, so with a
        // pattern of "\s" the value "a b" fails while "ab" passes.
        return !pattern.matcher(value).find();
    }
}
