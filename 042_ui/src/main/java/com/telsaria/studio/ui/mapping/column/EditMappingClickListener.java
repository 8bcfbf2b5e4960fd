/*
 * Opens the mapping editor for whatever entity is selected in the panel's table when the button is
 * clicked.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.vaadin.ui.Button;

class EditMappingClickListener implements Button.ClickListener {
    final MappingPanel panel;

    EditMappingClickListener(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        MappingEntity item = (MappingEntity) panel.table.getValue();
        // With no row selected the table value is null, and the click does nothing.
        if (item != null) {
            panel.openMappingEditor(item);
        }
    }
}
