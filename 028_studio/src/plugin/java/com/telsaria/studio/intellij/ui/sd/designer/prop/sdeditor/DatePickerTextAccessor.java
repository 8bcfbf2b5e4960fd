/*
 * A date picker for the date property editor that serves as a TextAccessor through the text
 * methods DatePicker already has.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.intellij.icons.AllIcons;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ui.JBDimension;

import javax.swing.JButton;

class DatePickerTextAccessor extends DatePicker implements TextAccessor {
    final SdDatePropertyEditor editor;

    DatePickerTextAccessor(SdDatePropertyEditor editor, DatePickerSettings settings) {
        super(settings);
        this.editor = editor;

        // The date field's preferred size is reset, and the toggle becomes a 30-wide icon-only
        // button; validate() lays the picker out again.
        getComponentDateTextField().setPreferredSize(new JBDimension(-1, -1));

        JButton button = getComponentToggleCalendarButton();
        button.setText("");
        button.setIcon(AllIcons.Nodes.DataTables);
        button.setPreferredSize(new JBDimension(30, -1));
        validate();
    }
}
