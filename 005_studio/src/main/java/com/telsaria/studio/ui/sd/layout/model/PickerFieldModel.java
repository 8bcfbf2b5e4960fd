/*
 * Binds PickerField to the "pickerField" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.PickerField.class, name = "pickerField")
public class PickerFieldModel extends ComponentModel {
}
