package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components bound to data: a datasource in the older screens, a data container in the newer ones.
 */
public interface DataAware {

    String getDatasource();

    void setDatasource(String datasource);

    String getDataContainer();

    void setDataContainer(String dataContainer);

    /**
     * The data the component is bound to: its datasource, or in the newer screens its data
     * container.
     */
    default String getDataId() {
        return getDatasource() != null ? getDatasource() : getDataContainer();
    }

    /**
     * Marks components that take a datasource but no data container.
     */
    interface DataContainerUnsupported {
    }
}
