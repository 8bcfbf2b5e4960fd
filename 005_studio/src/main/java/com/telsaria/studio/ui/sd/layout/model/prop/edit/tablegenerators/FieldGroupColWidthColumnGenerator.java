/*
 * Replaces the parent's width check. Empty input is accepted. Any other text, including
 * whitespace, is valid only if constructing a SizeValue from it throws no
 * IllegalArgumentException.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import org.apache.commons.lang.StringUtils;

public class FieldGroupColWidthColumnGenerator extends TableColWidthColumnGenerator {
    public FieldGroupColWidthColumnGenerator(App app) {
        super(app);
    }

    @Override
    protected boolean validateValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        try {
            new SizeValue(value);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
