package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components that name the data loader they work with (the "dataLoader" attribute).
 */
public interface DataLoaderAware {

    String getDataLoader();

    void setDataLoader(String dataLoader);
}
