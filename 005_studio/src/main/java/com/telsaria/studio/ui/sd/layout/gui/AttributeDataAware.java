package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface to be implemented by {@link GuiComponent}'s that are bound to a datasource.
 */
public interface AttributeDataAware extends DataAware {

    /**
     * Name of the bound property, used with the datasource from DataAware.
     */
    String getProperty();

    void setProperty(String property);
}
