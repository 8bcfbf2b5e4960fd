package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Interface to be implemented by {@link GuiComponent}'s that are bound to a datasource.
 */
public interface DataAware {

    /**
     * The datasource is referenced by its string id, not by an object.
     */
    String getDatasource();

    void setDatasource(String datasource);
}
