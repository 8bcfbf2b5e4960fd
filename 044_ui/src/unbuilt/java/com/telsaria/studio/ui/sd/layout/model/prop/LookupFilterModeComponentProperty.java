/*
 * Filter mode string property with default "CONTAINS" for whatever component class the caller
 * passes. It is a strict choice among NO, STARTS_WITH and CONTAINS, and a null stored value is
 * reported as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

public class LookupFilterModeComponentProperty extends StringComponentProperty {
    public LookupFilterModeComponentProperty(Class<?> property) {
        super("filterMode", "CONTAINS", property);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A new HashMap is built on each call, so the order of the three entries is not defined.
        Map<Object, String> options = new HashMap<>();

        options.put("NO", "NO");
        options.put("STARTS_WITH", "STARTS_WITH");
        options.put("CONTAINS", "CONTAINS");

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value from the base class is turned into "" here.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
