/*
 * Defines the "datatype" property of DateField and DatePicker components. It is a strict choice
 * among a fixed list of temporal type names, led by an empty entry. A missing value is reported as
 * an empty string, so it matches that empty entry.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class DateFieldDatatypeProperty extends StringComponentProperty {

    public DateFieldDatatypeProperty() {
        super("datatype", null, DateField.class, DatePicker.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // The empty first entry stands for "no datatype"; the LinkedHashMap keeps the entries in
        // the order they are put here.
        options.put("", "");
        options.put("date", "date");
        options.put("dateTime", "dateTime");
        options.put("localDate", "localDate");
        options.put("localDateTime", "localDateTime");
        options.put("offsetDateTime", "offsetDateTime");
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value is turned into "", so an unset datatype selects the empty option instead of
        // a value missing from the strict list.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
