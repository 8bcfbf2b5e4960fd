/*
 * Handles the edit button by reading the panel table's selected mapping and sending it either to
 * the primary-key chooser or to the full mapping editor.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Button;

class EditClickListener implements Button.ClickListener {
    final MappingPanel owner;

    EditClickListener(MappingPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        MappingEntity mapping = (MappingEntity) owner.table.getValue();
        if (mapping == null) return;
        // Only a database view that still carries CHOOSE_PK goes to the key chooser; every other
        // mapping opens the regular editor.
        if (mapping.getStatus().contains(MappingEntity.Status.CHOOSE_PK) && mapping.isDbView()) {
            owner.openChoosePkEditor(mapping);
        } else {
            owner.openMappingEditor(mapping);
        }
    }
}
