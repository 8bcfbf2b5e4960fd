/*
 * Keeps the panel's buttons in step with the table selection. Remap and Remove need only a
 * selected row, while Edit also needs the table to have no errors and no LINK status.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.data.Property;

class TableSelectionListener implements Property.ValueChangeListener {
    final MappingPanel panel;

    TableSelectionListener(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // A cleared selection yields null, which disables all three buttons.
        DbTable entity = (DbTable) event.getProperty().getValue();
        if (entity == null || entity.hasErrors() || entity.getStatus().contains(MappingStatus.LINK)) {
            panel.editButton.setEnabled(false);
        } else {
            panel.editButton.setEnabled(true);
        }

        panel.refreshButton.setEnabled(entity != null);
        panel.removeButton.setEnabled(entity != null);
    }
}
