/*
 * Lets a GUI component expand its layout horizontally or vertically, chosen by a flag.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface GuiComponent$HasLayout extends GuiComponent {

    void expandLayout(boolean isHorizontal);
}
