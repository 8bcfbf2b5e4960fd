/*
 * Maps DatePicker to the datePicker XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;

@ForComponent(classes = DatePicker.class, 
        name = "datePicker")
public class DatePickerModel extends ComponentModel {

}
