package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.common.model.TableStatus;
import com.vaadin.data.Property;

/**
 * Enables the panel buttons to match the selected table.
 */
class SelectionChangeListener implements Property.ValueChangeListener {
        final MappingPanel mappingPanel;

        SelectionChangeListener(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            Object value = valueChangeEvent.getProperty().getValue();

            TableInfo selectedItem = (TableInfo) value;
            boolean itemSelected =
                    selectedItem != null;

            // Same condition as the double-click editor: no errors and no TableStatus.b.
            if (itemSelected
                    && !selectedItem.hasErrors()
                    && !selectedItem.getStatus().contains(TableStatus.b)) {
                mappingPanel.editButton.setEnabled(true);
            } else {
                mappingPanel.editButton.setEnabled(false);
            }

            // Refresh and remove only need a selection, even for tables with errors.
            mappingPanel.refreshButton.setEnabled(itemSelected);
            mappingPanel.removeButton.setEnabled(itemSelected);
        }
    }
