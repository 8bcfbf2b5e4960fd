/*
 * Defines the MaskedField "valueMode" string property, which defaults to "clear". It declares
 * strict options of blank, "clear" and "masked", and a null value read from the component comes
 * back as the empty string.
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
     * The map is filled once in the constructor. LinkedHashMap keeps the blank entry first, and
     * every getOptions call returns this same instance.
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
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
