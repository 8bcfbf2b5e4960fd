/*
 * Keeps the start and end date properties of a calendar component in the screen designer
 * consistent with each other. Each instance edits one date of a Calendar through accessor names
 * built from the calendar prefixes and the property name. When the other date property changes,
 * each instance clears or fills its own value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.vaadin.ui.Component;

import java.util.Date;

public class CalendarDateComponentProperty extends DateComponentProperty {
    public CalendarDateComponentProperty(String property) {
        super(property, null, Calendar.class);
    }

    @Override
    public String getSetterName() {
        return prefixName("setCalendar", getProperty());
    }

    @Override
    public String getGetterName() {
        return prefixName("getCalendar", getProperty());
    }

    /**
     * Acts only when a different CalendarDateComponentProperty changes. Clearing that date clears
     * this one. Setting it fills this one only while this one is unset. For a startDate change it
     * takes the later of the component's end date and the new value, so with an end date of day 5
     * a start of day 10 gives day 10. Otherwise it takes the earlier of the start date and the new
     * value.
     */
    @Override
    public void otherPropertyChanged(ComponentProperty property, Object newValue, Object oldValue,
                                     ComponentProperty.ValueHolder componentValue, Component component, Screen screen) {
        if (this != property && property instanceof CalendarDateComponentProperty) {
            if (newValue == null) {
                if (getValue(component) != null) {
                    componentValue.setValue(null);
                }
                return;
            }
            if (getValue(component) == null) {
                Date date;
                if (property.getProperty().equals("startDate")) {
                    Date endDate = ((Calendar) component).getEndDate();
                    date = endDate.after((Date) newValue) ? endDate : (Date) newValue;
                } else {
                    Date startDate = ((Calendar) component).getStartDate();
                    date = startDate.before((Date) newValue) ? startDate : (Date) newValue;
                }
                componentValue.setValue(date);
            }
        }
    }
}
