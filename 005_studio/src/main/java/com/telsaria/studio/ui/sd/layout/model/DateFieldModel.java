/*
 * Maps DateField to the dateField XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;

@ForComponent(classes = DateField.class, 
        name = "dateField")
public class DateFieldModel extends ComponentModel {

}
