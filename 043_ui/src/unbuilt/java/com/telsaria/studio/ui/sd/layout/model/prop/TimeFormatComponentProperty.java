/*
 * Converts a Calendar's time format between Vaadin's TimeFormat enum and the strings 12H and 24H.
 * Reads call the getCurrentTimeFormat getter and turn the enum into a string. Writes resolve a
 * string or an enum to TimeFormat and call the setter reflectively. XML output uses the same
 * string form, so the model and the layout agree.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Calendar.TimeFormat;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.lang.reflect.Method;

public class TimeFormatComponentProperty extends ComponentProperty {
    public TimeFormatComponentProperty(String name) {
        super(name, Type.STRING, null, Calendar.class);
    }

    @Override
    protected void _toXml(XmlTag element, Object newValue) {
        // Values that are not TimeFormat, such as a string already in 12H form, go to the base
        // class unchanged.
        if(!(newValue instanceof TimeFormat)){
            super._toXml(element, newValue);
            return;
        }
        element.setAttribute(getProperty(), getTimeFormatStringValue((TimeFormat) newValue));
    }

    @Override
    public Object getValue(Component component) {
        // A null from the getter stays null; getTimeFormatStringValue handles that case.
        return getTimeFormatStringValue((TimeFormat) invokeGetter(this, component));
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object newValue) {
        TimeFormat timeFormat = resolveValue(newValue);
        // The component is made writable only around the reflective call and is put back to
        // read-only after it.
        boolean readOnly = component.isReadOnly();
        if (readOnly) {
            component.setReadOnly(false);
        }
        // The setter is looked up with a TimeFormat parameter; lookup or invoke failures are
        // rethrown unchecked through SneakyThrows.
        Method method = component.getClass().getMethod(getSetterName(),TimeFormat.class);
        method.invoke(component, timeFormat);
        if (readOnly) {
            component.setReadOnly(true);
        }
    }

    @Override
    public String getGetterName() {
        return "getCurrentTimeFormat";
    }

    private TimeFormat resolveValue(Object newValue){
        if(newValue == null){
            return null;
        }
        if(newValue instanceof String){
            String strVal = (String) newValue;
            switch (strVal) {
                case "12H":
                    return TimeFormat.Format12H;
                case "24H":
                    return TimeFormat.Format24H;
                // An empty string clears the format, just as null does. Any other string, for
                // example lowercase 12h, throws IllegalArgumentException.
                case "": return null;
                default:
                    throw new IllegalArgumentException("Invalid time format: " + newValue);
            }
        }else if(newValue instanceof TimeFormat){
            return (TimeFormat) newValue;
        }else{
            throw new IllegalArgumentException("Invalid time format: " + newValue);
        }
    }

    private String getTimeFormatStringValue(TimeFormat timeFormat){
        if(timeFormat == null) return null;
        switch (timeFormat) {
            case Format12H: return "12H";
            case Format24H: return "24H";
            default: throw new IllegalArgumentException("Invalid time format: " + timeFormat);
        }
    }
}
