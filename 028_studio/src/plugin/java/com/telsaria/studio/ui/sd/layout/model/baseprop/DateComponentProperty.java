/*
 * Converts a date property between Date values on the component and text in the screen XML. Two
 * patterns are used: day only, and day with hours and minutes. Writing picks the pattern from the
 * time of day and reading picks it from the text length, so a written value reads back to the same
 * minute.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

public class DateComponentProperty extends ComponentProperty {
    private static final String DATE_PATTERN_DAY = "yyyy-MM-dd";
    private static final String DATE_PATTERN_MIN = "yyyy-MM-dd HH:mm";

    public DateComponentProperty(String name, @Nullable Object defaultValue, Class<?>... validBaseClass) {
        super(name, Type.DATE, defaultValue, validBaseClass);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        if (value instanceof Date) {
            SimpleDateFormat dateFormat;

            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);

            // Uses the default time zone. Exactly midnight to the minute writes only yyyy-MM-dd;
            // any other time writes yyyy-MM-dd HH:mm, dropping seconds and milliseconds.
            if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
                dateFormat = new SimpleDateFormat(DATE_PATTERN_DAY);
            } else {
                dateFormat = new SimpleDateFormat(DATE_PATTERN_MIN);
            }

            xmlTag.setAttribute(getProperty(), dateFormat.format(cal.getTime()));
        } else {
            // Strings and null go to the base, so text is stored escaped and null removes the
            // attribute.
            super._toXml(xmlTag, value);
        }
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // Parsing happens before invokeSetter, so bad input throws before the read-only flag is
        // changed.
        Date date = resolveDate(value);

        invokeSetter(component, Date.class, () -> date);
    }

    @Nullable
    private Date resolveDate(@Nullable Object value) {
        if (value == null) {
            return null;
        }

        SimpleDateFormat format;
        if (value instanceof String) {
            // Exactly ten characters selects the day pattern and every other length the minute
            // pattern. A parse failure surfaces as an unchecked RuntimeException.
            if (((String) value).length() == 10) {
                //yyyy-MM-dd
                format = new SimpleDateFormat(DATE_PATTERN_DAY);
            } else {
                //yyyy-MM-dd HH:mm
                format = new SimpleDateFormat(DATE_PATTERN_MIN);
            }
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

        } else if (value instanceof Date) {
            return (Date) value;
        } else {
            throw new IllegalArgumentException("Incorrect date format: " + value);
        }
    }
}
