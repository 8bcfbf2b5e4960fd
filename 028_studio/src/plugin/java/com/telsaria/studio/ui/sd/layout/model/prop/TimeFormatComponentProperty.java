/*
 * Converts a calendar's TimeFormat enum to and from the strings 12H and 24H, for the property
 * named at construction. Reading calls the component getter through invokeGetter and turns the
 * enum into its string. Writing resolves a string or an enum to a TimeFormat and passes it to
 * invokeSetter. XML writes store the string form when they are given an enum. Null and the empty
 * string both mean no format.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Calendar.TimeFormat;
import com.vaadin.ui.Component;

public class TimeFormatComponentProperty extends ComponentProperty {

    public TimeFormatComponentProperty(String property) {
        super(property, Type.STRING, null, Calendar.class);
    }

    @Override
    protected void _toXml(XmlTag xml, Object value) {
        if (value instanceof TimeFormat) {
            // Enum values are written as 12H or 24H; a value of any other type goes to the base
            // class unchanged.
            xml.setAttribute(getProperty(), getTimeFormatStringValue((TimeFormat) value));
            return;
        }

        super._toXml(xml, value);
    }

    @Override
    public Object getValue(Component component) {
        TimeFormat timeFormat = (TimeFormat) invokeGetter(this, component);
        // A null format from the component gives null, and any constant other than the two handled
        // ones throws.
        return getTimeFormatStringValue(timeFormat);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            TimeFormat format = resolveValue(value);
            invokeSetter(component, TimeFormat.class, () -> format);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getGetterName() {
        return "getCurrentTimeFormat";
    }

    private TimeFormat resolveValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            String string = (String) value;
            // For example, "24H" resolves to Format24H, "" resolves to null, and "24h" throws
            // because the match is case-sensitive.
            switch (string) {
                case "12H": return TimeFormat.Format12H;
                case "24H": return TimeFormat.Format24H;
                case "":    return null;
                default: throw new IllegalArgumentException("Invalid time format: " + string);
            }
        }

        if (value instanceof TimeFormat) {
            return (TimeFormat) value;
        }

        throw new IllegalArgumentException("Invalid time format: " + value);
    }

    private String getTimeFormatStringValue(TimeFormat format) {
        if (format == null) {
            return null;
        }
        switch (format) {
            case Format12H: return "12H";
            case Format24H: return "24H";
            default:        throw new IllegalArgumentException("Invalid time format: " + format);
        }
    }

    // Rethrows the given throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
