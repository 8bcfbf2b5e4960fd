/*
 * Edits a date-and-time property in a picker with separate date and time parts. It combines the
 * shared date and time settings and commits the joined text as a java.util.Date. Enter and Escape
 * are bound on both parts, and a stored Date is shown with seconds.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.DateTimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.intellij.ui.TextAccessor;

import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdDateTimePropertyEditor extends SdTextFieldEditor<DateTimePicker> {
    public static SdTableCellEditor createForTable() {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdDateTimePropertyEditor(editor));
        return editor;
    }

    private SdDateTimePropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected DateTimePicker createEditorComponent() {
        DatePickerSettings datePickerSettings = SdDatePropertyEditor.createDatePickerSettings();
        TimePickerSettings timePickerSettings = SdTimePropertyEditor.createTimePickerSettings();

        return new DateTimePickerTextAccessor(datePickerSettings, timePickerSettings);
    }

    @Override
    protected void initKeyboardActions() {
        // Enter in either sub-picker commits the combined text from the accessor, and Escape
        // cancels. Both parts get the bindings because focus sits in only one of them at a time.
        editorComponent.datePicker.registerKeyboardAction(ev -> stopEditing(((TextAccessor) editorComponent).getText()),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.datePicker.registerKeyboardAction(ev -> cancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.timePicker.registerKeyboardAction(ev -> stopEditing(((TextAccessor) editorComponent).getText()),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.timePicker.registerKeyboardAction(ev -> cancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    @Override
    protected boolean commitValue(@Nullable Object value) {
        if (!validate(value)) {
            return false;
        }

        Date newDate;
        if (StringUtils.isNotBlank((String) value)) {
            try {
                // DateUtils.parseDate tries the patterns in order, with and without seconds, and
                // fails unless one of them matches the whole text, so date-only text returns
                // false.
                newDate = DateUtils.parseDate((String) value, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm");
            } catch (ParseException e) {
                return false;
            }
        } else {
            newDate = null;
        }

        // As in the date editor, a validation or parse failure returns before the stored value
        // changes.
        myValue = newDate;
        isCommitted = true;

        return true;
    }

    @Override
    protected String getTextValue() {
        if (myValue instanceof Date) {
            // The nineteen-character result is split by DateTimePickerTextAccessor into its first
            // ten characters as the date and the rest after the space as the time.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(myValue);
        }
        return super.getTextValue();
    }

}
