/*
 * Opens the table mapping editor for the row selected in the panel's mapping table when the edit
 * button is clicked.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.TableInfo;
import com.vaadin.ui.Button;

class EditClickListener implements Button.ClickListener {
        final MappingPanel mappingPanel;

        EditClickListener(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public void buttonClick(Button.ClickEvent buttonClickEvent) {
            TableInfo selected = (TableInfo) mappingPanel.mappingTable.getValue();
            // A click with nothing selected does nothing.
            if (selected != null) {
                mappingPanel.openMappingEditor(selected);
            }
        }
    }
