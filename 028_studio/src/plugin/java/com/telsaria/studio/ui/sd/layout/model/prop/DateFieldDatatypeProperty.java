/*
 * Exposes the "datatype" attribute of DateField and DatePicker as a string property with a fixed
 * list of choices. A missing value is read back as an empty string, so it matches the blank first
 * option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DateFieldDatatypeProperty extends StringComponentProperty {

    public DateFieldDatatypeProperty() {
        // The default is null, but getStringValue below still reports an unset datatype as "".
        super("datatype", null, DateField.class, DatePicker.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // The blank entry comes first so an unset datatype matches an option, and LinkedHashSet
        // keeps this insertion order.
        options.add("");
        options.add("date");
        options.add("dateTime");
        options.add("localDate");
        options.add("localDateTime");
        options.add("offsetDateTime");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Strings.nullToEmpty turns a null from the base read into "", which is one of the offered
        // options.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
