/*
 * Adapts the date-picker library's TimePicker to TextAccessor so that SdTextFieldEditor accepts it
 * as its editor component.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ui.JBDimension;

class TimePickerTextAccessor extends TimePicker implements TextAccessor {

    TimePickerTextAccessor(TimePickerSettings settings) {
        super(settings);
        // Sizes are adjusted after construction, and validate() then lays the picker out again
        // with them.
        getComponentTimeTextField().setPreferredSize(new JBDimension(-1,-1));
        getComponentToggleTimeMenuButton().setPreferredSize(new JBDimension(30,-1));
        validate();
    }

}
