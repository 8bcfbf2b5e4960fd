// Stand-in for IntelliJ's com.intellij.util.text.DateFormatUtil (IDE platform, not in kotlin-compiler):
// dates and times in the default locale's formats, through java.text.
package com.intellij.util.text;

import java.text.DateFormat;
import java.util.Date;

public final class DateFormatUtil {

    private DateFormatUtil() {
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
    }

    public static String formatDate(Date date) {
        return formatDate(date.getTime());
    }

    public static String formatTimeWithSeconds(long time) {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    public static String formatTimeWithSeconds(Date date) {
        return formatTimeWithSeconds(date.getTime());
    }

    public static String formatDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    public static String formatDateTime(Date date) {
        return formatDateTime(date.getTime());
    }

    /** The long form used in About dialogs (e.g. "January 5, 2021"). */
    public static String formatAboutDialogDate(long time) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
    }

    public static String formatAboutDialogDate(Date date) {
        return formatAboutDialogDate(date.getTime());
    }
}
