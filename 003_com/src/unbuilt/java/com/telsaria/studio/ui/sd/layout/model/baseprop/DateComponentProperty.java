/*
 * Maps a date component property to XML text and to a component's Date setter. Writing picks a
 * day-only or minute-precision pattern from the time of day, and reading picks the pattern from
 * the length of the text. setValue converts Strings or Dates before the reflective call.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public class DateComponentProperty extends ComponentProperty {

    /**
     * The pattern is ten characters long; resolveDate compares the input length against it to
     * choose a pattern.
     */
    private static final String DATE_PATTERN_DAY = "yyyy-MM-dd";
    private static final String DATE_PATTERN_MIN = "yyyy-MM-dd HH:mm";


    public DateComponentProperty(String property, @Nullable Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.DATE, defaultValue, validBaseClasses);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        if (!(value instanceof Date)) {
            super._toXml(element, value, app);
        } else {
            SimpleDateFormat formatter;
            // Uses the default time zone, so midnight is judged in local time.
            Calendar current = Calendar.getInstance();
            current.setTime((Date)value);
            // A time of exactly 00:00 is written with the day pattern and any other time with the
            // minute pattern; seconds and milliseconds are dropped either way.
            if (current.get(Calendar.HOUR_OF_DAY) == 0 && current.get(Calendar.MINUTE) == 0) {
                formatter = new SimpleDateFormat(DATE_PATTERN_DAY);
            } else {
                formatter = new SimpleDateFormat(DATE_PATTERN_MIN);
            }
            element.setAttribute(getProperty(), formatter.format(current.getTime()));
        }
    }

    @Override
    public Object getValue(Component component) {
        return super.invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // Resolving first means a bad value fails before the read-only state is touched.
            Date date = resolveDate(value);
            boolean readOnly = component.isReadOnly();
            if (readOnly) component.setReadOnly(false);
            try {
                // The setter must accept java.util.Date; a null date is passed through to it.
                component.getClass().getMethod(this.getSetterName(), Date.class)
                        .invoke(component, date);
            } finally {
                if (readOnly) component.setReadOnly(true);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Nullable
    private Date resolveDate(@Nullable Object value) {
        Date date;
        if (value == null) {
            date = null;
        } else {
            if (value instanceof String) {
                SimpleDateFormat formatter;
                String stringValue = (String) value;
                // Any length other than ten, such as the sixteen characters of the "yyyy-MM-dd
                // HH:mm" form, is parsed with the minute pattern.
                if (stringValue.length() == DATE_PATTERN_DAY.length()) {
                    formatter = new SimpleDateFormat(DATE_PATTERN_DAY);
                } else {
                    formatter = new SimpleDateFormat(DATE_PATTERN_MIN);
                }
                try {
                    date = formatter.parse(stringValue);
                } catch (ParseException e) {
                    // A ParseException is wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                }
            } else if (value instanceof Date) {
                date = (Date) value;
            } else {
                // Values that are neither a String nor a Date are rejected.
                throw new IllegalArgumentException("Incorrect date format: " + value);
            }
        }
        return date;
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
