package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Date;

/**
 * Date {@link ComponentProperty} of a {@link Calendar}.
 * The getter and setter names of Calendar dates carry the "Calendar" prefix
 * instead of the default get/set naming.
 */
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

    @Override
    public void otherPropertyChanged(ComponentProperty changedProp, Object changedValue, Field propertyEditor, Component editedComponent, Screen screen) {
        // Reacts only to changes of another calendar date property.
        if ((this == changedProp) || !(changedProp instanceof CalendarDateComponentProperty)) {
            return;
        }
        // Clearing the other date clears this one too.
        if (changedValue == null) {
            propertyEditor.setValue(null);
        } else if (getValue(editedComponent) == null) {
            Date value = null;
            if (changedProp.getProperty().equals("startDate")) {
                //end date not before the new start date
                Date endDate = ((Calendar) editedComponent).getEndDate();
                value = endDate.after((Date) changedValue) ? endDate : (Date) changedValue;
            } else {
                //start date not after the new end date
                Date startDate = ((Calendar) editedComponent).getStartDate();
                value = startDate.before((Date) changedValue) ? startDate : (Date) changedValue;
            }
            propertyEditor.setValue(value);
        }
    }
}
