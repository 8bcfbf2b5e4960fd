/*
 * Adapts a Calendar for templates, exposing date and time parts as simple getters plus a pattern
 * formatter. The month is converted to 1–12, getHour gives the 12-hour clock (0–11) and getHour24
 * gives 0–23.
 */
package com.telsaria.studio.backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class CalendarFields {

    private Calendar calendar;
    final TemplateProcessor processor;

    public CalendarFields(TemplateProcessor processor, Calendar calendar) {
        this.processor = processor;
        this.calendar = calendar;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR);
    }

    public int getHour24() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    public String format(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Uses the calendar's own time zone, so formatted text agrees with the getters.
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }
}
