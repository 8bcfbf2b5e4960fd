/*
 * Offers a fixed list of date resolutions for DateField and DatePicker components, read and
 * written through getDateResolution and setDateResolution. DatePicker gets only calendar units,
 * while other components also get time units.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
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
        // LinkedHashMap keeps insertion order, so the options appear blank first and then from
        // coarsest to finest.
        Map<Object, String> map = new LinkedHashMap<>();
        map.put("", "");
        map.put("YEAR", "YEAR");
        map.put("MONTH", "MONTH");
        map.put("DAY", "DAY");
        // A DatePicker stops at DAY with four entries, while a DateField gets all seven, including
        // HOUR, MIN and SEC.
        if (!(component instanceof DatePicker)) {
            map.put("HOUR", "HOUR");
            map.put("MIN", "MIN");
            map.put("SEC", "SEC");
        }
        return map;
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
        // Turns a null value into "" so it matches the blank option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
