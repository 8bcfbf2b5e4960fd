/*
 * Declares no members; implementing it is the only signal this type carries.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface GuiComponent$HasSettings {
    // Marker interface.
}
