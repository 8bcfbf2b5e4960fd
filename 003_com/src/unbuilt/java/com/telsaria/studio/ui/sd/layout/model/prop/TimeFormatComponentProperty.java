/*
 * Converts a Calendar time format between the strings "12H" and "24H" used by the property and
 * Vaadin's TimeFormat enum used by the component. getValue reads through getCurrentTimeFormat and
 * returns the string form. setValue resolves strings or enum values back to TimeFormat and calls
 * the setter reflectively, briefly lifting read-only mode while it does so.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Calendar.TimeFormat;
import com.vaadin.ui.Component;

import lombok.SneakyThrows;

import org.w3c.dom.Element;

public class TimeFormatComponentProperty extends ComponentProperty {

    public TimeFormatComponentProperty(String property) {
        super(property, Type.STRING, null, Calendar.class);
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        if (value instanceof TimeFormat) {
            // Enum values are written in their string form; anything else, such as an already
            // converted string, goes to the base writer.
            componentElement.setAttribute(getProperty(), getTimeFormatStringValue((TimeFormat)value));
        } else {
            super._toXml(componentElement, value, app);
        }
    }

    @Override
    public Object getValue(Component component) {
        return getTimeFormatStringValue((TimeFormat) invokeGetter(this, component));
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // Resolving first means invalid input throws before the read-only flag is touched.
        TimeFormat timeFormatElem = resolveValue(value);

        // a read-only component has to be unlocked while the value is set
        boolean invoke = false;
        if (component.isReadOnly()) {
            component.setReadOnly(false);
            invoke = true;
        }

        try {
            component.getClass().getMethod(getSetterName(), TimeFormat.class)
                    .invoke(component, timeFormatElem);
        } finally {
            // Runs in finally so the component is locked again even when the reflective call
            // fails.
            if (invoke) {
                component.setReadOnly(true);
            }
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
            switch ((String) value) {
                case "12H":
                    return TimeFormat.Format12H;
                case "24H":
                    return TimeFormat.Format24H;
                // An empty string clears the format, the same as null.
                case "":
                    return null;
                default:
                    // Any other string is rejected, for example "12h" in lower case.
                    throw new IllegalArgumentException("Invalid time format: " + value);
            }
        } else if (value instanceof TimeFormat) {
            return (TimeFormat) value;
        } else {
            throw new IllegalArgumentException("Invalid time format: " + value);
        }
    }

    private String getTimeFormatStringValue(TimeFormat timeFormat) {
        if (timeFormat == null) {
            return null;
        }

        // The reverse of resolveValue: Format12H gives "12H" and Format24H gives "24H".
        switch (timeFormat) {
            case Format12H:
                return "12H";
            case Format24H:
                return "24H";
            default:
                throw new IllegalArgumentException("Invalid time format: " + timeFormat);
        }
    }
}
