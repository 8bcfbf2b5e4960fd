package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components bound to data: a datasource in the older screens, a data container in the newer ones.
 */
public interface DataAware {

    String getDatasource();

    void setDatasource(String datasource);

    String getDataContainer();

    void setDataContainer(String dataContainer);
}
