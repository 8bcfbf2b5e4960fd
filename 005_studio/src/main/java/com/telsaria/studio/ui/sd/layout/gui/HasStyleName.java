package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface to be implemented by components that have a style name.
 */
public interface HasStyleName {
    /**
     * Named apart from Component's style name accessors, which GuiComponent also inherits.
     */
    String getComponentStyleName();

    void setComponentStyleName(String styleName);
}
