/*
 * Binds Label to the "label" tag with only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Label;

@ForComponent(classes = Label.class, name = "label")
public class LabelModel extends ComponentModel {

}
