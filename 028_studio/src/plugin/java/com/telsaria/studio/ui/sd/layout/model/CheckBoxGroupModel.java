/*
 * Binds the checkBoxGroup tag to CheckBoxGroup, adding nothing to ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBoxGroup;

@ForComponent(classes = CheckBoxGroup.class, name = "checkBoxGroup")
public class CheckBoxGroupModel extends ComponentModel {
}
