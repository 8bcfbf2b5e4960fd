/*
 * A string property that first checks any non-blank string value by building a SimpleDateFormat
 * from it, so a bad pattern throws before the component is touched. Blank strings and non-string
 * values pass straight to the string setter.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.text.SimpleDateFormat;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SimpleDateFormatProperty extends StringComponentProperty {

    public SimpleDateFormatProperty(String property, @Nullable Object defaultValue, Class<?>... validBaseClasses) {
        super(property, defaultValue, validBaseClasses);
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof String && StringUtils.isNotBlank(((String) value))) {
            // fails with IllegalArgumentException on an invalid date pattern
            new SimpleDateFormat((String) value);
        }
        super.setValue(component, value);
    }
}
