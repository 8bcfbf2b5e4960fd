/*
 * Binds a calendar time format, under a property name chosen by the caller, by translating between
 * Vaadin Calendar.TimeFormat constants and the strings "12H" and "24H". Reading calls the getter
 * named getCurrentTimeFormat and turns the result into a string. Writing turns a string or
 * constant back into an enum and calls the setter with an explicit parameter type. The XML writer
 * formats enum values itself and passes any other value to the base class.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class TimeFormatComponentProperty extends ComponentProperty {

    public TimeFormatComponentProperty(String property) {
        super(property, Type.STRING, null, Calendar.class);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Strings such as "12H" are already in stored form; an enum constant is converted first so
        // XML holds "12H" or "24H" rather than the constant name.
        if (!(value instanceof com.vaadin.ui.Calendar.TimeFormat)) {
            super._toXml(element, value, app);
        } else {
            element.setAttribute(getProperty(), getTimeFormatStringValue((com.vaadin.ui.Calendar.TimeFormat) value));
        }
    }

    @Override
    public Object getValue(Component component) {
        // The getter is found through getGetterName, and a null format passes through as null.
        com.vaadin.ui.Calendar.TimeFormat timeFormatValue = (com.vaadin.ui.Calendar.TimeFormat) invokeGetter(this, component);
        return getTimeFormatStringValue(timeFormatValue);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        com.vaadin.ui.Calendar.TimeFormat timeFormatValue = resolveValue(value);
        // A read-only component is temporarily made writable so the setter takes effect, then
        // read-only is restored. The parameter type is given explicitly because the value may be
        // null and cannot supply it.
        invokeSetter(component, com.vaadin.ui.Calendar.TimeFormat.class, () -> timeFormatValue);
    }

    @Override
    public String getGetterName() {
        return "getCurrentTimeFormat";
    }

    /**
     * Examples: "12H" gives Format12H, "24H" gives Format24H, and "" or null give null (unset);
     * "6H" or an Integer throws IllegalArgumentException.
     */
    private com.vaadin.ui.Calendar.TimeFormat resolveValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            String stringValue = (String) value;
            switch (stringValue) {
                case "12H":
                    return com.vaadin.ui.Calendar.TimeFormat.Format12H;
                case "24H":
                    return com.vaadin.ui.Calendar.TimeFormat.Format24H;
                case "":
                    return null;
                default:
                    throw new IllegalArgumentException("Invalid time format: " + stringValue);
            }
        } else if (value instanceof com.vaadin.ui.Calendar.TimeFormat) {
            return (com.vaadin.ui.Calendar.TimeFormat) value;
        }
        throw new IllegalArgumentException("Invalid time format: " + value);
    }

    /**
     * Inverse of resolveValue: null stays null, so an unset format is stored and shown as unset.
     */
    private String getTimeFormatStringValue(com.vaadin.ui.Calendar.TimeFormat timeFormatValue) {
        if (timeFormatValue == null) {
            return null;
        } else {
            switch (timeFormatValue) {
                case Format12H:
                    return "12H";
                case Format24H:
                    return "24H";
                default:
                    throw new IllegalArgumentException("Invalid time format: " + timeFormatValue);
            }
        }
    }
}
