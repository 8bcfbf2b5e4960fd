/*
 * Offers the masked field's "valueMode" as a strict choice of blank, clear or masked, with clear
 * as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaskedFieldValueModeComponentProperty extends StringComponentProperty {
    /**
     * Insertion order fixes the display order; the empty entry matches the empty text
     * getStringValue returns for a missing value.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public MaskedFieldValueModeComponentProperty() {
        super("valueMode", "clear", MaskedField.class);

        options.put("", "");
        options.put("clear", "clear");
        options.put("masked", "masked");
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes an empty string, which is one of the offered options.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
