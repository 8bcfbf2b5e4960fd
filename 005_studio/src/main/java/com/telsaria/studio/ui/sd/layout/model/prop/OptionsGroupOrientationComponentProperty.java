/*
 * Defines the OptionsGroup "orientation" string property, which defaults to "vertical". It
 * declares strict options of blank, "vertical" and "horizontal", and a null value read from the
 * component comes back as the empty string.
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
     * The map is filled once in the constructor in display order. getOptions returns this same map
     * on every call, so all callers share one instance.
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
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
