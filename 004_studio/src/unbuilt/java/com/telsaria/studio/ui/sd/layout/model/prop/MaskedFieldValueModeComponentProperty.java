/*
 * Offers the MaskedField "valueMode" property as a strict choice among an empty entry, "clear" and
 * "masked", with "clear" as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaskedFieldValueModeComponentProperty extends StringComponentProperty {

    /**
     * The LinkedHashMap keeps insertion order, so the empty entry is listed first; each key is
     * also its own label.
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
        // A null from the base getter becomes the empty string, which matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
