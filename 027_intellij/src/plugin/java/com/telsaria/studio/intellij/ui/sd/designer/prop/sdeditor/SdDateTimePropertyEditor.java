/*
 * Edits a date-time property in a table cell through a combined date picker and time picker.
 * createForTable pairs a new SdTableCellEditor with an instance of this editor, and that cell
 * editor is also the listener the editor reports to. A stored Date is formatted by getTextValue as
 * "yyyy-MM-dd HH:mm:ss". The nested accessor splits that text between the two pickers and joins it
 * back with a space. commitValue then parses the text into a Date. Enter commits and Escape
 * cancels from either picker.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.DateTimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.intellij.icons.AllIcons;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ui.JBDimension;

import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdDateTimePropertyEditor extends SdTextFieldEditor<DateTimePicker> {

    /**
     * The same SdTableCellEditor is passed in as this editor's listener and then initialised with
     * it, so the two are bound to each other.
     */
    public static SdTableCellEditor createForTable() {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdDateTimePropertyEditor(editor));
        return editor;
    }

    /**
     * Private so that instances come only from createForTable, which always supplies the cell
     * editor as listener.
     */
    private SdDateTimePropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected DateTimePicker createEditorComponent() {
        // Builds the picker settings through the separate date and time editors' factory methods,
        // so this editor shares their setup.
        DatePickerSettings datePickerSettings = SdDatePropertyEditor.createDatePickerSettings();
        TimePickerSettings timePickerSettings = SdTimePropertyEditor.createTimePickerSettings();
        return new DateTimePickerTextAccessor(datePickerSettings, timePickerSettings);
    }

    @Override
    protected void initKeyboardActions() {
        // Bindings go on both sub-pickers because focus can sit in either one.
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires the key while focus is anywhere inside that
        // picker. Enter commits the combined text.
        editorComponent.datePicker.registerKeyboardAction(e -> stopEditing(((TextAccessor) editorComponent).getText()), KeyStroke.getKeyStroke
                (KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.datePicker.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke
                (KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.timePicker.registerKeyboardAction(e -> stopEditing(((TextAccessor) editorComponent).getText()), KeyStroke.getKeyStroke
                (KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.timePicker.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke
                (KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    @Override
    protected boolean commitValue(@Nullable Object newValue) {
        // Input rejected by the base validation is not parsed, and false leaves the edit
        // uncommitted.
        if (!validate(newValue))
            return false;

        Date value;
        // Blank text clears the value to null. Otherwise parseDate tries the seconds pattern first
        // and then the minutes-only one, so text without a seconds part matches only the second
        // pattern.
        if (StringUtils.isNotBlank((String) newValue)) {
            try {
                value = DateUtils.parseDate((String) newValue, new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"});
            } catch (ParseException e) {
                // Unparsable text returns false and leaves myValue and isCommitted as they were.
                return false;
            }
        } else {
            value = null;
        }
        // The value and the committed flag are set only after a successful parse or a blank input.
        myValue = value;
        isCommitted = true;
        return true;
    }

    @Override
    protected String getTextValue() {
        // Uses the same pattern as the first parse pattern, so the shown text parses back in
        // commitValue. Values that are not a Date fall back to the base formatting.
        if (myValue instanceof Date) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return formatter.format(myValue);
        }
        return super.getTextValue();
    }

    /**
     * A picker that also exposes itself as one string through TextAccessor, so the editor code can
     * read and write date and time together.
     */
    static class DateTimePickerTextAccessor extends DateTimePicker implements TextAccessor {

        DateTimePickerTextAccessor(DatePickerSettings dateSettings, TimePickerSettings timeSettings) {
            super(dateSettings, timeSettings);

            // The text fields get -1 for both dimensions, while both toggle buttons are fixed at
            // 30 wide. The calendar button shows an icon instead of text.
            datePicker.getComponentDateTextField().setPreferredSize(new JBDimension(-1, -1));

            JButton dateBtn = datePicker.getComponentToggleCalendarButton();
            dateBtn.setText("");
            dateBtn.setIcon(AllIcons.Nodes.DataTables);
            dateBtn.setPreferredSize(new JBDimension(30, -1));

            timePicker.getComponentTimeTextField().setPreferredSize(new JBDimension(-1, -1));

            JButton timeBtn = timePicker.getComponentToggleTimeMenuButton();
            timeBtn.setPreferredSize(new JBDimension(30, -1));

            // Lays the container out again after the preferred sizes above were changed.
            validate();
        }

        @Override
        public void setText(String text) {
            String date;
            String time;
            // Null clears both pickers.
            if (text == null) {
                date = "";
                time = "";
            } else {
                // the first 10 characters hold the date, the time follows after a separator
                if (text.length() > 10) {
                    // The character at index 10 is skipped as the separator. For example, a
                    // 19-character "yyyy-MM-dd HH:mm:ss" string gives a 10-character date and an
                    // 8-character time. Text of 10 or fewer characters is treated as a date only.
                    date = text.substring(0, 10);
                    time = text.substring(11);
                } else {
                    date = text;
                    time = "";
                }
            }
            datePicker.setText(date);
            timePicker.setText(time);
        }

        @Override
        public String getText() {
            String date = datePicker.getText();
            String time = timePicker.getText();
            // Trimming drops the joining space when the time is empty, and both parts empty give
            // "", which commitValue stores as null.
            return StringUtils.trim(date + " " + time);
        }
    }

}
