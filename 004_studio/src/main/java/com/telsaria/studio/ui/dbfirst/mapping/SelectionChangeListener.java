/*
 * Keeps the mapping panel's edit, refresh and remove buttons in step with the table selection,
 * reading the newly selected value on each change.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.data.Property;

class SelectionChangeListener implements Property.ValueChangeListener {
        final MappingPanel mappingPanel;

        SelectionChangeListener(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            Object value = valueChangeEvent.getProperty().getValue();

            // A cleared selection yields null here, which disables all three buttons.
            MappingEntity selectedItem = (MappingEntity) value;
            boolean itemSelected =
                    selectedItem != null;

            // Same condition as the double-click editor: no errors and no MappingEntity.Status.JOIN_TABLE.
            if (itemSelected
                    && !selectedItem.hasStatusError()
                    && !selectedItem.getStatus().contains(MappingEntity.Status.JOIN_TABLE)) {
                mappingPanel.editMappingBtn.setEnabled(true);
            } else {
                mappingPanel.editMappingBtn.setEnabled(false);
            }

            // Refresh and remove need only a selection, so they stay enabled even for an entity
            // with errors or a join-table status.
            mappingPanel.refreshMappingBtn.setEnabled(itemSelected);
            mappingPanel.removeMappingBtn.setEnabled(itemSelected);
        }
    }
