/*
 * Handles a String property whose value is a date format pattern; the pattern is checked before it
 * is passed to the String setter.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SimpleDateFormatProperty extends StringComponentProperty {

    public SimpleDateFormatProperty(String property, @Nullable Object defaultValue, Class<?> ... validBaseClass) {
        super(property, defaultValue, validBaseClass);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {

        // Checking the format string for invalid characters
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            // The SimpleDateFormat constructor throws IllegalArgumentException for an invalid
            // pattern, so the setter is never reached; blank strings and non-String values skip
            // this check.
            new SimpleDateFormat((String) value);
        }

        super.setValue(component, value);
    }
}
