/*
 * Reads and sets a component's options enum as a string.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface HasOptionsEnum {
    String getOptionsEnum();

    void setOptionsEnum(String optionsEnum);
}
