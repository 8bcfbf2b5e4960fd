/*
 * Edits the date resolution of DateField and DatePicker components as a string picked from a fixed
 * list. Reading and writing go through getDateResolution and setDateResolution rather than
 * accessors named after the "resolution" attribute. A null value reads as "" to match the blank
 * choice.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class DateFieldResolutionComponentProperty extends StringComponentProperty {
    public DateFieldResolutionComponentProperty() {
        super("resolution", "", DateField.class, DatePicker.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Built fresh on each call, in insertion order. A DatePicker gets only the blank, YEAR,
        // MONTH and DAY choices, while other components also get HOUR, MIN and SEC.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put("", "");
        options.put("YEAR", "YEAR");
        options.put("MONTH", "MONTH");
        options.put("DAY", "DAY");
        if (!(component instanceof DatePicker)) {
            options.put("HOUR", "HOUR");
            options.put("MIN", "MIN");
            options.put("SEC", "SEC");
        }
        return options;
    }

    @Override
    public String getGetterName() {
        return "getDateResolution";
    }

    @Override
    public String getSetterName() {
        return "setDateResolution";
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
