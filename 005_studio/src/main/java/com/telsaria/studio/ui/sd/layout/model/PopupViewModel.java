/*
 * Binds PopupView to the "popupView" tag with only inherited model behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupView;

@ForComponent(classes = PopupView.class, name = "popupView")
public class PopupViewModel extends ComponentModel {
}
