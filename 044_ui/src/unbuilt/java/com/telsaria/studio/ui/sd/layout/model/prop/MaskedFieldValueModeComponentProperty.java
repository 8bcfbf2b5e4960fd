/*
 * Defines the "valueMode" string property of masked fields, with "clear" as the default and a
 * fixed choice of an empty entry, "clear" or "masked". The option map is filled once in the
 * constructor, and that same map is returned on every request.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaskedFieldValueModeComponentProperty extends StringComponentProperty {
    /**
     * Insertion order keeps the options listed as empty, clear, masked. The same map instance is
     * handed out by every getOptions call.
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
        // A missing value becomes "", which is the first option key, instead of null.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
