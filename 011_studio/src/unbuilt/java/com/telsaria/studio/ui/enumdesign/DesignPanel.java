package com.telsaria.studio.ui.enumdesign;

import com.telsaria.studio.common.model.EnumDescriptor;
import com.vaadin.ui.Component;

/**
 * One tab of the enum page. The page validates the shared model before switching away from a tab.
 */
public interface DesignPanel extends Component {
    void setModel(EnumDescriptor model);

    boolean validateModel(EnumDescriptor model);

    void discardChanges();
}
