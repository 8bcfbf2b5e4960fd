/*
 * Pushes the soft-delete checkbox value to every entity panel of the presenter whenever it
 * changes.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.ui.designer.panels.EntityPanel;
import com.vaadin.data.Property;

import java.util.Map;

class SoftDeleteListener implements Property.ValueChangeListener {

    final EntityPropertiesPresenter presenter;

    SoftDeleteListener(EntityPropertiesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // There is no check of presenter.updating here, so programmatic changes are pushed to the
        // panels as well. The value is unboxed and must not be null.
        boolean softDelete = (Boolean) event.getProperty().getValue();
        for (Map.Entry<String, EntityPanel> entry : presenter.panels.entrySet()) {
            entry.getValue().applySoftDelete(softDelete, null);
        }
    }
}
