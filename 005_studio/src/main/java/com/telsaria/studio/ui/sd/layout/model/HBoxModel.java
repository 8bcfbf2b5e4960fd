/*
 * Binds HBox to the "hbox" tag using only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;

@ForComponent(classes = HBox.class, name = "hbox")
public class HBoxModel extends ComponentModel {
}
