package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Additional initialization of the component.
 */
public interface Initializable {
    /**
     * Extra setup beyond construction. This interface fixes no call order.
     */
    void initialize();
}
