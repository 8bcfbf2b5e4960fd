/*
 * Offers the lookup "filterMode" attribute as a strict choice of NO, STARTS_WITH or CONTAINS, with
 * CONTAINS as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

public class LookupFilterModeComponentProperty extends StringComponentProperty {

    public LookupFilterModeComponentProperty(Class<?> componentClass) {
        super("filterMode", "CONTAINS", componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Rebuilt on every call in a HashMap, so the three entries have no guaranteed display
        // order.
        Map<Object, String> options = new HashMap<>();
        options.put("NO", "NO");
        options.put("STARTS_WITH", "STARTS_WITH");
        options.put("CONTAINS", "CONTAINS");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Turns a missing value into an empty string so callers receive non-null text.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
