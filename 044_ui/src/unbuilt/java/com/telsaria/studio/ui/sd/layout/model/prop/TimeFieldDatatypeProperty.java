/*
 * Limits a time field's datatype property to a fixed list: an empty choice, then localTime,
 * offsetTime and time.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class TimeFieldDatatypeProperty extends StringComponentProperty {

    public TimeFieldDatatypeProperty() {
        // No default value is given, so an unset datatype stays null until getStringValue reads
        // it.
        super("datatype", null, TimeField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // This empty key matches the empty string that getStringValue returns for an unset value.
        options.put("", "");
        options.put("localTime", "localTime");
        options.put("offsetTime", "offsetTime");
        options.put("time", "time");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
