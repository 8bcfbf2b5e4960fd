/*
 * Accepts a non-empty string that parses as an int, with or without one trailing "px"; for example
 * "120px" and "120" pass and "12.5px" fails.
 */
package com.telsaria.studio.ui.template.browse;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

class PixelSizeField extends AbstractStringValidatorExt {

    final DynamicPropertiesLayout owner;

    PixelSizeField(DynamicPropertiesLayout owner, String caption) {
        super(caption);
        this.owner = owner;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // Only one suffix is stripped, so "10pxpx" fails.
        if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2);
        }
        return Ints.tryParse(value) != null;
    }
}
