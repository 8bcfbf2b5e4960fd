/*
 * Keeps the panel's buttons in step with the table selection. Refresh and remove are on exactly
 * when a row is selected.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.data.Property;

class TableSelectionListener implements Property.ValueChangeListener {

    final MappingPanel panel;

    TableSelectionListener(MappingPanel mappingPanel) {
        this.panel = mappingPanel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        MappingEntity value = (MappingEntity) event.getProperty().getValue();
        // The edit button is enabled and given its caption again on each change. It is then turned
        // off for no selection, errors or status b. The exception is a view-type mapping with
        // status h, which keeps the button on under the choose-PK caption.
        panel.editButton.setEnabled(true);
        panel.editButton.setCaption(panel.messages.getMessage("MappingPanel.editMapping"));
        if (value == null || value.hasErrors() || value.getStatus().contains(MappingStatus.b)) {
            //доступно открыть редактор только для смаппленного нормально mapping, или любого lookup
            if (value != null && value.getStatus().contains(MappingStatus.h) && value.isViewType()) {
                //видим колонку с ключом, но не можем ее заполнить
                panel.editButton.setCaption(panel.messages.getMessage("MappingPanel.choosePk"));
            } else {
                panel.editButton.setEnabled(false);
            }
        }
        panel.refreshButton.setEnabled(value != null);
        panel.removeButton.setEnabled(value != null);
    }
}
