/*
 * Edits a time-of-day property in a table cell with a time picker. The picker parses and shows
 * times as HH:mm:ss and offers HH:mm entries in its menu. Its field background always matches the
 * IDE background, and only invalid text turns red. Committed text is parsed into a Date, blank
 * text clears the value, and the value is shown again as HH:mm:ss text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.github.lgooddatepicker.components.TimePickerSettings.TimeArea;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdTimePropertyEditor extends SdTextFieldEditor<TimePicker>  {
    public static SdTableCellEditor createForTable() {
        SdTableCellEditor cellEditor = new SdTableCellEditor();
        cellEditor.init(new SdTimePropertyEditor(cellEditor));
        return cellEditor;
    }

    private SdTimePropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected TimePicker createEditorComponent() {
        TimePickerSettings timePickerSettings = createTimePickerSettings();
        return new TimePickerTextAccessor(timePickerSettings);
    }

    @NotNull
    static TimePickerSettings createTimePickerSettings() {
        TimePickerSettings timePickerSettings = new TimePickerSettings(Locale.ENGLISH);
        // Replacing the parsing formats with this single pattern means the picker accepts typed
        // text only in HH:mm:ss form.
        ArrayList<DateTimeFormatter> formatters = new ArrayList<>();
        formatters.add(DateTimeFormatter.ofPattern("HH:mm:ss"));
        timePickerSettings.formatsForParsing = formatters;
        timePickerSettings.setFormatForDisplayTime("HH:mm:ss");
        timePickerSettings.setFormatForMenuTimes("HH:mm");
        Color bckColor = JBColor.background();
        Color fgColor = JBColor.foreground();
        // Every background state gets the same IDE colour, so validity is signalled only by the
        // text colour set below.
        timePickerSettings.setColor(TimeArea.TextFieldBackgroundDisallowedEmptyTime, bckColor );
        timePickerSettings.setColor(TimeArea.TextFieldBackgroundInvalidTime, bckColor );
        timePickerSettings.setColor(TimeArea.TextFieldBackgroundValidTime, bckColor );
        timePickerSettings.setColor(TimeArea.TextFieldBackgroundVetoedTime, bckColor );
        timePickerSettings.setColor(TimeArea.TimePickerTextInvalidTime, CubaColor.RED );
        timePickerSettings.setColor(TimeArea.TimePickerTextValidTime,fgColor);
        timePickerSettings.setColor(TimeArea.TimePickerTextVetoedTime,fgColor);
        return timePickerSettings;
    }

    @Override
    protected boolean commitValue(@Nullable Object value) {
        // On any failure the method returns false before touching myValue or isCommitted, so the
        // previous value stays in place.
        if (!validate(value)) {
            return false;
        }
        if (StringUtils.isNotBlank((String)value)) {
            Date dateValue;
            try {
                // Patterns are tried in order and the whole text must match one, so "12:05:30"
                // matches the first pattern and "12:05" falls through to the second.
                dateValue = DateUtils.parseDate((String) value, "HH:mm:ss", "HH:mm");
            } catch (ParseException e) {
                return false;
            }
            myValue = dateValue;
        } else {
            myValue = null;
        }

        isCommitted = true;
        return true;
    }

    @Override
    protected String getTextValue() {
        if (myValue instanceof Date) {
            // A value committed as "12:05" is shown back as "12:05:00" because output always
            // includes seconds.
            return new SimpleDateFormat("HH:mm:ss").format(myValue);
        }
        if (myValue == null) {
            return "";
        }

        // Values that are neither a Date nor null are left to the superclass to turn into text.
        return super.getTextValue();
    }

}
