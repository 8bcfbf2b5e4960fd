/*
 * Binds LookupPickerField to "lookupPickerField" with only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.LookupPickerField.class, name = "lookupPickerField")
public class LookupPickerFieldModel extends ComponentModel {

}
