/*
 * Maps FormColumn to column tags, adding nothing to ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;

@ForComponent(classes = FormColumn.class, name = "column")
public class FormColumnModel extends ComponentModel {
}
