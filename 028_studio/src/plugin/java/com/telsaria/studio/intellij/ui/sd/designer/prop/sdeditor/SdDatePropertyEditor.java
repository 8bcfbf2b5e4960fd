/*
 * Edits a date property through a themed DatePicker. createDatePickerSettings fixes the picker to
 * English, yyyy-MM-dd parsing and display, Monday-first weeks and colors from the IDE theme, and
 * createEditorComponent wraps those settings in a DatePickerTextAccessor. Committed text is parsed
 * into a java.util.Date with SdDateRenderer.DATE_FORMAT, not with DATE_FORMATTER. getTextValue
 * formats a stored Date back with that same format.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.optionalusertools.CalendarBorderProperties;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDateRenderer;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Point;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdDatePropertyEditor extends SdTextFieldEditor<DatePicker> {

    /**
     * One pattern serves both for parsing typed dates and for showing dates in the picker's text
     * field.
     */
    private static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private SdDatePropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdDatePropertyEditor(tableCellEditor));
        return tableCellEditor;
    }

    @Override
    protected DatePicker createEditorComponent() {
        return new DatePickerTextAccessor(this, createDatePickerSettings());
    }

    static DatePickerSettings createDatePickerSettings() {
        // The explicit locale keeps month and weekday names in English whatever the default locale
        // is.
        DatePickerSettings settings = new DatePickerSettings(Locale.ENGLISH);
        // Only DATE_FORMATTER is accepted for parsing, so the picker treats text in any other
        // layout as an invalid date.
        ArrayList<DateTimeFormatter> parseFormatterList = new ArrayList<>();
        parseFormatterList.add(DATE_FORMATTER);
        settings.setFormatsForParsing(parseFormatterList);
        settings.setFormatForDatesCommonEra(DATE_FORMATTER);
        settings.setFirstDayOfWeek(DayOfWeek.MONDAY);

        // Each JBColor pair uses its first value in light themes and its second in dark ones;
        // borderColor, for example, is gray 192 when light and 96 when dark.
        Color background = JBColor.background();
        Color textColor = JBColor.foreground();
        JBColor borderColor = new JBColor(Gray._192, Gray._96);
        JBColor elementsColor = new JBColor(Gray._240, Gray._96);
        JBColor disabledColor = new JBColor(Gray._32, Gray._32);

        settings.setColor(DatePickerSettings.DateArea.BackgroundClearLabel, elementsColor);
        settings.setColor(DatePickerSettings.DateArea.BackgroundMonthAndYearMenuLabels, elementsColor);
        settings.setColor(DatePickerSettings.DateArea.BackgroundMonthAndYearNavigationButtons, background);
        settings.setColor(DatePickerSettings.DateArea.BackgroundOverallCalendarPanel, background);
        settings.setColor(DatePickerSettings.DateArea.BackgroundTodayLabel, elementsColor);
        settings.setColor(DatePickerSettings.DateArea.BackgroundTopLeftLabelAboveWeekNumbers, JBColor.lightGray);

        settings.setColor(DatePickerSettings.DateArea.CalendarBackgroundNormalDates, background);
        settings.setColor(DatePickerSettings.DateArea.CalendarBackgroundSelectedDate, borderColor);
        settings.setColor(DatePickerSettings.DateArea.CalendarBackgroundVetoedDates, borderColor);
        settings.setColor(DatePickerSettings.DateArea.CalendarBorderSelectedDate, JBColor.border());
        settings.setColor(DatePickerSettings.DateArea.CalendarDefaultBackgroundHighlightedDates, JBColor.GREEN);
        settings.setColor(DatePickerSettings.DateArea.CalendarDefaultTextHighlightedDates, JBColor.BLACK);
        settings.setColor(DatePickerSettings.DateArea.CalendarTextNormalDates, textColor);
        settings.setColor(DatePickerSettings.DateArea.CalendarTextWeekdays, textColor);
        settings.setColor(DatePickerSettings.DateArea.CalendarTextWeekNumbers, textColor);

        settings.setColor(DatePickerSettings.DateArea.TextClearLabel, disabledColor);
        settings.setColor(DatePickerSettings.DateArea.TextMonthAndYearMenuLabels, disabledColor);
        settings.setColor(DatePickerSettings.DateArea.TextMonthAndYearNavigationButtons, textColor);
        settings.setColor(DatePickerSettings.DateArea.TextTodayLabel, disabledColor);

        settings.setColor(DatePickerSettings.DateArea.TextFieldBackgroundDisallowedEmptyDate, background);
        settings.setColor(DatePickerSettings.DateArea.TextFieldBackgroundInvalidDate, background);
        settings.setColor(DatePickerSettings.DateArea.TextFieldBackgroundValidDate, background);
        settings.setColor(DatePickerSettings.DateArea.TextFieldBackgroundVetoedDate, background);
        // Only invalid text gets its own color, red; valid and vetoed dates use the normal text
        // color, and every text-field background state uses the panel background.
        settings.setColor(DatePickerSettings.DateArea.DatePickerTextInvalidDate, CubaColor.RED);
        settings.setColor(DatePickerSettings.DateArea.DatePickerTextValidDate, textColor);
        settings.setColor(DatePickerSettings.DateArea.DatePickerTextVetoedDate, textColor);

        // Each entry draws a 1-pixel borderColor border over the block of calendar cells between
        // its two corner points.
        ArrayList<CalendarBorderProperties> borders = new ArrayList<>();
        borders.add(new CalendarBorderProperties(new Point(3, 3), new Point(5, 5), borderColor, 1));
        borders.add(new CalendarBorderProperties(new Point(3, 2), new Point(5, 2), borderColor, 1));
        borders.add(new CalendarBorderProperties(new Point(2, 3), new Point(2, 5), borderColor, 1));
        settings.setBorderPropertiesList(borders);

        settings.setColorBackgroundWeekdayLabels(borderColor, false);
        settings.setColorBackgroundWeekNumberLabels(borderColor, false);

        return settings;
    }

    @Override
    protected boolean commitValue(@Nullable Object text) {
        // When validation fails, the method returns false and leaves myValue and isCommitted as
        // they were.
        if (!validate(text)) return false;
        Date date = null;

        // Null or blank text commits a null date, which clears the value. Other text must be a
        // String that DATE_FORMAT parses; a ParseException makes the commit fail and leaves
        // myValue unchanged.
        if (StringUtils.isNotBlank((String) text)) {
            try {
                date = SdDateRenderer.DATE_FORMAT.parse((String) text);
            } catch (ParseException e) {
                return false;
            }
        }
        myValue = date;
        isCommitted = true;
        return true;
    }

    @Override
    protected String getTextValue() {
        // A stored Date is formatted with the same DATE_FORMAT that commitValue parses with.
        if (myValue instanceof Date) {
            return SdDateRenderer.DATE_FORMAT.format(myValue);
        }
        return super.getTextValue();
    }
}
