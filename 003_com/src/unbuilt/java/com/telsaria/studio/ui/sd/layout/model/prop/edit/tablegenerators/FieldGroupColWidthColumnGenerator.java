/*
 * Reuses the table column width cell but accepts empty input or any text SizeValue can parse,
 * instead of only an integer with an optional px suffix.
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
        if (StringUtils.isEmpty(value))
            return true;
        try {
            // Parsing is the whole check; a rejected value throws IllegalArgumentException, which
            // maps to false.
            new SizeValue(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
