/*
 * Validates that text is a whole integer, with an optional "px" suffix removed first.
 */
package com.telsaria.studio.ui.template.properties;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout;

/**
 * Accepts integer sizes, optionally followed by "px".
 */
public class PxSizeValidator extends AbstractStringValidatorExt {
    public PxSizeValidator(TemplatePropertiesLayout owner, String s) {
        super(s);
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        // Only one suffix is stripped. "120px" becomes "120" and passes, "px" becomes "" and
        // fails, and "12pxpx" becomes "12px" and fails.
        if (s.endsWith("px")) {
            s = s.substring(0, s.length() - 2);
        }
        // Ints.tryParse returns null instead of throwing on bad input, so "-5" passes but "1.5"
        // fails.
        Number number = Ints.tryParse(s);
        return number != null;
    }
}
