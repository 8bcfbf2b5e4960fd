/*
 * Edits time-of-day properties in a property table through a TimePicker whose text is the editable
 * value. Text is shown as HH:mm:ss, and on commit it is validated and then parsed into a Date,
 * blank text becoming null. getTextValue turns the stored Date back into HH:mm:ss text for display
 * and for restoring on cancel.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdTimePropertyEditor extends SdTextFieldEditor<TimePicker> {

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableEditor = new SdTableCellEditor();
        SdTimePropertyEditor editor = new SdTimePropertyEditor(tableEditor);
        tableEditor.init(editor);
        return tableEditor;
    }

    private SdTimePropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected TimePicker createEditorComponent() {
        TimePickerSettings settings = createTimePickerSettings();
        return new TimePickerTextAccessor(settings);
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    static TimePickerSettings createTimePickerSettings() {
        // The picker itself parses only HH:mm:ss, while its drop-down menu lists times as HH:mm.
        TimePickerSettings settings = new TimePickerSettings(Locale.ENGLISH);
        ArrayList<DateTimeFormatter> parseFormats = new ArrayList<>();
        String displayFormat = "HH:mm:ss";
        parseFormats.add(DateTimeFormatter.ofPattern(displayFormat));
        settings.formatsForParsing = parseFormats;
        settings.setFormatForDisplayTime(displayFormat);
        settings.setFormatForMenuTimes("HH:mm");

        // All four background states share one color, so an invalid time is marked only by red
        // text, not by a changed field background.
        Color textFieldBackgroundColor = JBColor.background();
        Color timePickerTextColor = JBColor.foreground();
        settings.setColor(TimePickerSettings.TimeArea.TextFieldBackgroundDisallowedEmptyTime, textFieldBackgroundColor);
        settings.setColor(TimePickerSettings.TimeArea.TextFieldBackgroundInvalidTime, textFieldBackgroundColor);
        settings.setColor(TimePickerSettings.TimeArea.TextFieldBackgroundValidTime, textFieldBackgroundColor);
        settings.setColor(TimePickerSettings.TimeArea.TextFieldBackgroundVetoedTime, textFieldBackgroundColor);
        settings.setColor(TimePickerSettings.TimeArea.TimePickerTextInvalidTime, CubaColor.RED);
        settings.setColor(TimePickerSettings.TimeArea.TimePickerTextValidTime, timePickerTextColor);
        settings.setColor(TimePickerSettings.TimeArea.TimePickerTextVetoedTime, timePickerTextColor);
        return settings;
    }

    @Override
    protected boolean commitValue(@Nullable Object newValue) {
        // The property's own validation sees the raw text before any parsing, so its messages show
        // even for text that would not parse.
        if (!validate(newValue)) {
            return false;
        }
        Date resultValue = null;
        // Blank text is committed as null. Otherwise the patterns are tried in order: "14:05:30"
        // matches the first and "14:05" the second, giving 14:05:00; text matching neither leaves
        // the previous value and keeps editing open.
        if (StringUtils.isNotBlank((String) newValue)) {
            try {
                resultValue = DateUtils.parseDate((String) newValue, new String[]{"HH:mm:ss", "HH:mm"});
            } catch (ParseException e) {
                return false;
            }
        }
        myValue = resultValue;
        isCommitted = true;
        return true;
    }

    @Override
    protected String getTextValue() {
        // A committed Date is always shown with seconds, so input "14:05" is displayed back as
        // "14:05:00".
        if (myValue instanceof Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            return dateFormat.format(myValue);
        } else if (myValue == null) {
            return "";
        }
        return super.getTextValue();
    }
}
