/*
 * Exposes the "resolution" attribute of DateField, DatePicker and TimeField as a string property.
 * It is read and written through getDateResolution and setDateResolution, and it offers only the
 * units that suit the kind of component.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DateFieldResolutionComponentProperty extends StringComponentProperty {

    public DateFieldResolutionComponentProperty() {
        super("resolution", "", DateField.class, DatePicker.class, TimeField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        options.add("");
        // A TimeField gets no date units and a DatePicker gets no time units, while a DateField
        // gets all six. For example, a TimeField yields "", HOUR, MIN, SEC, and a DatePicker
        // yields "", YEAR, MONTH, DAY.
        if (!(component instanceof TimeField)) {
            options.add("YEAR");
            options.add("MONTH");
            options.add("DAY");
        }
        if (!(component instanceof DatePicker)) {
            options.add("HOUR");
            options.add("MIN");
            options.add("SEC");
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
        // A null resolution becomes "", so it lines up with the blank first option and the ""
        // default.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
