/*
 * Edits a date property in a picker, committing yyyy-MM-dd text as a java.util.Date and showing a
 * stored Date in the same form. createDatePickerSettings builds the picker settings: English
 * locale, week starting Monday, one parse and display format, and IDE theme colours. The date-time
 * editor reuses these settings. createForTable wires a new instance into a table cell editor,
 * which also acts as its editing listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.DatePickerSettings.DateArea;
import com.github.lgooddatepicker.optionalusertools.CalendarBorderProperties;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Point;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdDatePropertyEditor extends SdTextFieldEditor<DatePicker> {
    /**
     * A single pattern used both to parse typed dates and to display them in the picker.
     */
    private static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");


    public static SdTableCellEditor createForTable() {
        // The cell editor is first passed to the constructor as the listener, then initialised
        // with the editor that reports to it.
        SdTableCellEditor editor =new SdTableCellEditor();
        editor.init(new SdDatePropertyEditor(editor));
        return editor;
    }

    private SdDatePropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected DatePicker createEditorComponent() {
        DatePickerSettings datePickerSettings = createDatePickerSettings();

        return new DatePickerTextAccessor(datePickerSettings);
    }

    @NotNull
    static DatePickerSettings createDatePickerSettings() {
        // A fixed English locale keeps month and weekday names the same whatever the system locale
        // is.
        DatePickerSettings settings = new DatePickerSettings(Locale.ENGLISH);

        List<DateTimeFormatter> formatters = new ArrayList<>();
        formatters.add(DATE_FORMATTER);

        // Only this pattern is accepted when typing, so the field text has the form that
        // commitValue parses.
        settings.setFormatsForParsing(formatters);
        settings.setFormatForDatesCommonEra(DATE_FORMATTER);

        settings.setFirstDayOfWeek(DayOfWeek.MONDAY);

        // Each JBColor pairs a light-theme value with a dark-theme value, so the calendar follows
        // the IDE theme.
        Color background = JBColor.background();
        Color foreground = JBColor.foreground();
        JBColor borderColor = new JBColor(Gray._192, Gray._96);
        JBColor btnBackgroundColor = new JBColor(Gray._240, Gray._96);
        JBColor btnForegroundColor = new JBColor(Gray._32, Gray._32);

        settings.setColor(DateArea.BackgroundClearLabel, btnBackgroundColor);
        settings.setColor(DateArea.BackgroundMonthAndYearMenuLabels, btnBackgroundColor);
        settings.setColor(DateArea.BackgroundMonthAndYearNavigationButtons, background);
        settings.setColor(DateArea.BackgroundOverallCalendarPanel, background);
        settings.setColor(DateArea.BackgroundTodayLabel, btnBackgroundColor);
        settings.setColor(DateArea.BackgroundTopLeftLabelAboveWeekNumbers, JBColor.lightGray);

        settings.setColor(DateArea.CalendarBackgroundNormalDates, background);
        settings.setColor(DateArea.CalendarBackgroundSelectedDate, borderColor);
        settings.setColor(DateArea.CalendarBackgroundVetoedDates, borderColor);
        settings.setColor(DateArea.CalendarBorderSelectedDate, JBColor.border());
        settings.setColor(DateArea.CalendarDefaultBackgroundHighlightedDates, JBColor.GREEN);
        settings.setColor(DateArea.CalendarDefaultTextHighlightedDates, JBColor.BLACK);
        settings.setColor(DateArea.CalendarTextNormalDates, foreground);
        settings.setColor(DateArea.CalendarTextWeekdays, foreground);
        settings.setColor(DateArea.CalendarTextWeekNumbers, foreground);

        settings.setColor(DateArea.TextClearLabel, btnForegroundColor);
        settings.setColor(DateArea.TextMonthAndYearMenuLabels, btnForegroundColor);
        settings.setColor(DateArea.TextMonthAndYearNavigationButtons, foreground);
        settings.setColor(DateArea.TextTodayLabel, btnForegroundColor);

        settings.setColor(DateArea.TextFieldBackgroundDisallowedEmptyDate, background);
        settings.setColor(DateArea.TextFieldBackgroundInvalidDate, background);
        settings.setColor(DateArea.TextFieldBackgroundValidDate, background);
        settings.setColor(DateArea.TextFieldBackgroundVetoedDate, background);

        settings.setColor(DateArea.DatePickerTextInvalidDate, CubaColor.RED);
        settings.setColor(DateArea.DatePickerTextValidDate, foreground);
        settings.setColor(DateArea.DatePickerTextVetoedDate, foreground);

        List<CalendarBorderProperties> calendarBorderProperties = new ArrayList<>();
        // Three one-pixel borders in the border colour, each spanning a top-left to bottom-right
        // point range of the calendar grid.
        calendarBorderProperties.add(new CalendarBorderProperties(
                new Point(3, 3), new Point(5, 5),
                borderColor, 1));

        calendarBorderProperties.add(new CalendarBorderProperties(
                new Point(3, 2), new Point(5, 2),
                borderColor, 1));

        calendarBorderProperties.add(new CalendarBorderProperties(
                new Point(2, 3), new Point(2, 5),
                borderColor, 1));


        settings.setBorderPropertiesList(calendarBorderProperties);

        // The weekday and week-number header labels get the border colour as their background.
        settings.setColorBackgroundWeekdayLabels(borderColor, false);
        settings.setColorBackgroundWeekNumberLabels(borderColor, false);
        return settings;
    }

    @Override
    protected boolean commitValue(@Nullable Object value) {
        // Invalid input is rejected before parsing and leaves the stored value unchanged.
        if (!validate(value)) {
            return false;
        }

        Date newDate;
        // The value is expected to be a String; blank text commits a null date.
        if (StringUtils.isNotBlank((String) value)) {
            try {
                // SimpleDateFormat is lenient by default and parses from the start of the text, so
                // out-of-range fields roll over and trailing characters are ignored.
                newDate = new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                return false;
            }
        } else {
            newDate = null;
        }

        // Stores the date and marks the edit as committed; a parse failure returns false before
        // either is set.
        myValue = newDate;
        isCommitted = true;

        return true;
    }

    @Override
    protected String getTextValue() {
        if (myValue instanceof Date) {
            // A stored Date is formatted with the pattern it was parsed with; any other value is
            // rendered by the superclass.
            return new SimpleDateFormat("yyyy-MM-dd").format(myValue);
        }
        return super.getTextValue();
    }
}
