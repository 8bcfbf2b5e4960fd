/*
 * Defines the "resolution" property of DateField and DatePicker components as a strict choice of
 * time units. A DatePicker is offered only date-level units, while other components also get
 * time-of-day units. The value goes through getDateResolution and setDateResolution and is never
 * reported as null.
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

public class DateFieldResolutionComponentProperty extends StringComponentProperty {

    public DateFieldResolutionComponentProperty() {
        // The default here is "", which lines up with the empty option and with the null-to-empty
        // conversion below.
        super("resolution", "", DateField.class, DatePicker.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        options.put("", "");
        options.put("YEAR", "YEAR");
        options.put("MONTH", "MONTH");
        options.put("DAY", "DAY");
        // A DatePicker gets only "", YEAR, MONTH and DAY (4 entries); a DateField also gets HOUR,
        // MIN and SEC (7 entries).
        if (!(component instanceof DatePicker)) {
            options.put("HOUR", "HOUR");
            options.put("MIN", "MIN");
            options.put("SEC", "SEC");
        }
        return options;
    }

    @Override
    public String getGetterName() {
        // The accessor names differ from the property name "resolution", so they are given
        // explicitly.
        return "getDateResolution";
    }

    @Override
    public String getSetterName() {
        return "setDateResolution";
    }

    @Override
    protected String getStringValue(Component component) {
        // null becomes "" so that an unset resolution matches the empty option in the strict list.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
