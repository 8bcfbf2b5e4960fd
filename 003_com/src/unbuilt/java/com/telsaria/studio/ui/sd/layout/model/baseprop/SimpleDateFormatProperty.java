/*
 * A string property whose value is a date-format pattern, checked before it reaches the component.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.text.SimpleDateFormat;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SimpleDateFormatProperty extends StringComponentProperty {

    public SimpleDateFormatProperty(String property, @Nullable Object defaultValue, Class<?> ... validBaseClasses) {
        super(property, defaultValue, validBaseClasses);
    }

    @Override
    public void setValue(Component component, Object value) {
        // validate
        if (value instanceof String && StringUtils.isNotBlank((String)value)) {
            // The constructor throws IllegalArgumentException for an invalid pattern, stopping the
            // set before the component changes; blank and non-String values skip this check.
            new SimpleDateFormat((String)value);
        }
        super.setValue(component, value);
    }
}
