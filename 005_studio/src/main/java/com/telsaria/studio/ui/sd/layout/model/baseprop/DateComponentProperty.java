/*
 * Handles a date property. A Date is written to XML at day precision when it falls exactly on the
 * hour and minute of midnight, and at minute precision otherwise. Setting accepts either a Date or
 * a string in one of those two patterns and passes the resolved Date to the component's Date
 * setter.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public class DateComponentProperty extends ComponentProperty {

    private static final String DATE_PATTERN_DAY = "yyyy-MM-dd";
    private static final String DATE_PATTERN_MIN = "yyyy-MM-dd HH:mm";

    public DateComponentProperty(String property, @Nullable Object defaultValue, Class<?> ... validBaseClass) {
        super(property, Type.DATE, defaultValue, validBaseClass);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        if (!(value instanceof Date)) {
            // A value that is not a Date is written through the base class as its toString text.
            super._toXml(element, value, app);
        } else {
            Calendar dateValue = Calendar.getInstance();
            dateValue.setTime((Date) value);

            SimpleDateFormat rangeDF;
            // The check uses the default time zone from Calendar.getInstance and ignores seconds,
            // so a time with only seconds past midnight is still written day-only, and its seconds
            // are never written in either pattern.
            if (dateValue.get(Calendar.HOUR_OF_DAY) == 0 && dateValue.get(Calendar.MINUTE) == 0) {
                rangeDF = new SimpleDateFormat(DATE_PATTERN_DAY);
            } else {
                rangeDF = new SimpleDateFormat(DATE_PATTERN_MIN);
            }
            element.setAttribute(getProperty(), rangeDF.format(dateValue.getTime()));
        }
    }
    
    @Override
    public Object getValue(Component component) {
    	return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The date is resolved before invokeSetter, so a malformed string throws before the
        // component's read-only state is touched.
        Date dateValue = resolveDate(value);

        invokeSetter(component, Date.class, () -> dateValue);
    }

    @Nullable
    private Date resolveDate(@Nullable Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            SimpleDateFormat rangeDF;
            // A length of 10 is exactly the length of the day pattern's output; any other length
            // is parsed with the minute pattern.
            if (((String) value).length() == 10) {
                rangeDF = new SimpleDateFormat(DATE_PATTERN_DAY);
            } else {
                rangeDF = new SimpleDateFormat(DATE_PATTERN_MIN);
            }

            try {
                return rangeDF.parse((String) value);
            } catch (ParseException e) {
                // The checked ParseException is wrapped in an unchecked RuntimeException so that
                // it fits the declared throws clause.
                throw new RuntimeException(e);
            }
        } else if (value instanceof Date) {
            return (Date) value;
		}
		// Any other type, such as a Long timestamp, is rejected.
		throw new IllegalArgumentException("Incorrect date format: " + value);
    }
}
