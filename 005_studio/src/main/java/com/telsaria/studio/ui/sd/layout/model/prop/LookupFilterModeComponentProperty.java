/*
 * Describes the string-valued "filterMode" property for the given component class. It defaults to
 * "CONTAINS" and declares the strict options type with three choices, and a null value read from
 * the component comes back as the empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

public class LookupFilterModeComponentProperty extends StringComponentProperty {
    public LookupFilterModeComponentProperty(Class<?> validBaseClass) {
        super("filterMode", "CONTAINS", validBaseClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A HashMap is used here, so the three options come back in no fixed order. Each key is
        // also its own label.
        Map<Object, String> map = new HashMap<>();
        map.put("NO", "NO");
        map.put("STARTS_WITH", "STARTS_WITH");
        map.put("CONTAINS", "CONTAINS");

        return map;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
