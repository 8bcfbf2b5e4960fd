/*
 * Lets a time field's datatype attribute be chosen from a fixed list: an empty entry, then
 * localTime, offsetTime and time. Reading and writing stay with the string base class. This class
 * adds only the options and the conversion of a null component value to an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class TimeFieldDatatypeProperty extends StringComponentProperty {

    public TimeFieldDatatypeProperty() {
        super("datatype", null, TimeField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // The empty entry means no datatype, and it matches the empty string that getStringValue
        // returns for null.
        options.add("");
        options.add("localTime");
        options.add("offsetTime");
        options.add("time");

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        return Strings.nullToEmpty(value);
    }
}
