/*
 * Offers an OptionsGroup's "orientation" as a strict choice of blank, vertical or horizontal, with
 * vertical as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionsGroupOrientationComponentProperty extends StringComponentProperty {
    /**
     * Filled once per instance in the constructor; insertion order is the display order, with the
     * blank entry first.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public OptionsGroupOrientationComponentProperty() {
        super("orientation", "vertical", OptionsGroup.class);

        options.put("", "");
        options.put("vertical", "vertical");
        options.put("horizontal", "horizontal");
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
        // A missing value is reported as the empty string, matching the blank option instead of
        // null.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
