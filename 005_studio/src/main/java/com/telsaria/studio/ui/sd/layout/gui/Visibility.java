package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface to be implemented by UI components that provide visibility flag.
 */
public interface Visibility {
    /**
     * Named apart from Component's isVisible, which GuiComponent also inherits.
     */
    boolean isComponentVisible();

    void setComponentVisible(boolean visible);
}
