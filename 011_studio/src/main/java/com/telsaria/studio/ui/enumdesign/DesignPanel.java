/*
 * Tab contract for the enum design page: take a model, validate it, and drop pending edits.
 */
package com.telsaria.studio.ui.enumdesign;

import com.telsaria.studio.common.model.Enum;
import com.vaadin.ui.Component;

public interface DesignPanel extends Component {
    void setModel(Enum model);

    boolean validateModel(Enum model);

    void discardChanges();
}
