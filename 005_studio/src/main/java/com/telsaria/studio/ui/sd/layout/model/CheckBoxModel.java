/*
 * Maps CheckBox to the checkBox XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;

@ForComponent(classes = CheckBox.class,
        name = "checkBox")
public class CheckBoxModel extends ComponentModel {

}
