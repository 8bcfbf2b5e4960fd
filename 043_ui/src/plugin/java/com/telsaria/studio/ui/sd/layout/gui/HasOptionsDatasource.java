package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components that take their options from a datasource or, in the newer screens, an options
 * container.
 */
public interface HasOptionsDatasource {

    String getOptionsDatasource();

    void setOptionsDatasource(String optionsDatasource);

    String getOptionsContainer();

    void setOptionsContainer(String optionsContainer);

    /**
     * The options' source: the options datasource, or in the newer screens the options container.
     */
    default String getOptionsData() {
        return getOptionsDatasource() != null ? getOptionsDatasource() : getOptionsContainer();
    }

    /**
     * Marks components that take an options datasource but no options container.
     */
    interface DataContainerUnsupported {
    }
}
