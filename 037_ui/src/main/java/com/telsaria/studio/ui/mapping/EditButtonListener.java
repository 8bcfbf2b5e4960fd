/*
 * Opens the panel's mapping editor for the row currently selected in its table each time the
 * button is clicked. With no selection the click does nothing, and a selected value must be a
 * MappingEntity.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.vaadin.ui.Button;

class EditButtonListener implements Button.ClickListener {
    final MappingPanel panel;

    EditButtonListener(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Entity entity = (Entity) panel.table.getValue();
        if (entity != null) {
            panel.openMappingEditor((MappingEntity) entity);
        }
    }
}
