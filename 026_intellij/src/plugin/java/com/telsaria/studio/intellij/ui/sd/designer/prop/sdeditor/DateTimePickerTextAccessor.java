/*
 * Lets a combined date and time picker be read and written as one string, a date part then a space
 * then a time part, so it can serve as a text editor component. The constructor restyles the date
 * field and both popup buttons; setText and getText split and rejoin the string by fixed position.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.DateTimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.intellij.icons.AllIcons.Nodes;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ui.JBDimension;

import javax.swing.JButton;

import org.apache.commons.lang3.StringUtils;

class DateTimePickerTextAccessor extends DateTimePicker implements TextAccessor {

    DateTimePickerTextAccessor(DatePickerSettings settings, TimePickerSettings timeSettings) {
        super(settings, timeSettings);
        datePicker.getComponentDateTextField().setPreferredSize(new JBDimension(-1, -1));
        JButton selectDateButton = datePicker.getComponentToggleCalendarButton();
        selectDateButton.setText("");
        selectDateButton.setIcon(Nodes.DataTables);
        selectDateButton.setPreferredSize(new JBDimension(30, -1));

        timePicker.getComponentTimeTextField().setPreferredSize(new JBDimension(-1, -1));
        timePicker.getComponentToggleTimeMenuButton().setPreferredSize(new JBDimension(30, -1));

        validate();
    }

    @Override
    public void setText(String text) {
        String date;
        String time;
        if (text == null) {
            date = "";
            time = "";
        } else {
            // The first ten characters become the date and everything after the eleventh
            // character, the separator, becomes the time; text of ten characters or fewer goes
            // wholly to the date.
            if (text.length() > 10) {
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
        // Trimming drops the joining space when the time part is empty, so a date-only value reads
        // back without a trailing blank.
        return StringUtils.trim(datePicker.getText() + " " + timePicker.getText());
    }
}
