package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Button;

class EditButtonListener implements Button.ClickListener {
    final MappingPanel panel;

    EditButtonListener(MappingPanel mappingPanel) {
        this.panel = mappingPanel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        MappingEntity mapping = (MappingEntity) panel.table.getValue();
        if (mapping == null)
            return;

        // Mirrors the caption rule in TableSelectionListener. View-type mappings with status CHOOSE_PK go
        // to the primary key chooser, and all others go to the editor.
        if (mapping.getStatus().contains(MappingEntity.Status.CHOOSE_PK) && mapping.isViewType()) {
            //видим колонку с ключом, но не можем ее заполнить
            panel.openChoosePkEditor(mapping);
        } else {
            panel.openMappingEditor(mapping);
        }
    }
}
