/*
 * Offers the OptionsGroup "orientation" property as a strict choice of vertical or horizontal,
 * with vertical as the default and an empty entry for no value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionsGroupOrientationComponentProperty extends StringComponentProperty {

    /**
     * The map is built once per instance, and the LinkedHashMap keeps the order empty, vertical,
     * horizontal in the option list.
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
        // A null from the base getter is turned into "", so an unset orientation selects the empty
        // option instead of none.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
