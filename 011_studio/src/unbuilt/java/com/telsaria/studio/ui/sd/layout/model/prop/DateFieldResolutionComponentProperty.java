/*
 * Restricts a date component's resolution to fixed choices. DatePicker gets only YEAR, MONTH and
 * DAY, while DateField also gets HOUR, MIN and SEC. The value goes through the getDateResolution
 * and setDateResolution accessors, and a null is shown as the blank option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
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
        // Insertion order is kept, so the list runs blank first and then from the coarsest unit to
        // the finest.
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

    /**
     * The accessor names are given here because they differ from the property name "resolution".
     */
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
