/*
 * Keeps the panel's buttons in step with the table selection. Refresh and Remove are enabled
 * whenever an entity is selected, while Edit also requires that the entity has no errors and no
 * LINK status.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.data.Property;

class TableSelectionListener implements Property.ValueChangeListener {
    final MappingPanel panel;

    TableSelectionListener(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Entity entity = (Entity) event.getProperty().getValue();
        if (entity == null || entity.hasErrors() || entity.getStatus().contains(MappingStatus.LINK)) {
            panel.editButton.setEnabled(false);
        } else {
            panel.editButton.setEnabled(true);
        }
        panel.refreshButton.setEnabled(entity != null);
        panel.removeButton.setEnabled(entity != null);
    }
}
