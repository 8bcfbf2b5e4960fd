/*
 * Marker subclass of InternalButton that PopupButton creates as its clickable drop-down button.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.components.InternalButton;

public class PopupButton$InternalPopupButton extends InternalButton {
}
