/*
 * Maps FormField to field tags, adding nothing to ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;

@ForComponent(classes = FormField.class, name = "field")
public class FormFieldModel extends ComponentModel {
}
