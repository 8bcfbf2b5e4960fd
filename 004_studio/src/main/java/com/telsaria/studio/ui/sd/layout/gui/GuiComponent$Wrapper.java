/*
 * Exposes the composition and the component a GUI component wraps; the caller chooses
 * getComponent's return type.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface GuiComponent$Wrapper extends GuiComponent {
    Object getComposition();

    <T> T getComponent();
}
