/*
 * Registers the TimeField component as "timeField" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;

@ForComponent(classes = TimeField.class, name = "timeField")
public class TimeFieldModel extends ComponentModel {

}
