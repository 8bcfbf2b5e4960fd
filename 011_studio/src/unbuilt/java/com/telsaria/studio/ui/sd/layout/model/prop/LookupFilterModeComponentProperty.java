/*
 * Describes the "filterMode" string property as a strict choice of NO, STARTS_WITH or CONTAINS,
 * with CONTAINS as default. The component class is a constructor argument, so one class serves
 * whatever component types it is built for.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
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
        // A fresh HashMap is built on each call, so the order of the three entries is not fixed,
        // and no blank entry is offered.
        Map<Object, String> options = new HashMap<>();

        options.put("NO", "NO");
        options.put("STARTS_WITH", "STARTS_WITH");
        options.put("CONTAINS", "CONTAINS");

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value from the base class reads as an empty string.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
