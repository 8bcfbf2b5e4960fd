package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface for components where you cannot set auto height([-1, UNITS_PIXELS])
 */
public interface FixedInitialHeight {
    /**
     * Applies a concrete starting height, because auto height (-1, UNITS_PIXELS) is not allowed.
     */
    void setFixedInitialHeight();
}
