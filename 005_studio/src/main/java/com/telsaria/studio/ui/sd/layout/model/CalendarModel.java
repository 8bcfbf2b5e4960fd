/*
 * Maps Calendar to the calendar XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;

@ForComponent(classes = Calendar.class, 
        name = "calendar")
public class CalendarModel extends ComponentModel {

}
