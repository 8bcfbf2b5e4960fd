package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface for components where you cannot set auto width([-1, UNITS_PIXELS])
 */
public interface FixedInitialWidth {
    /**
     * Applies a concrete starting width, because auto width (-1, UNITS_PIXELS) is not allowed.
     */
    void setFixedInitialWidth();
}
