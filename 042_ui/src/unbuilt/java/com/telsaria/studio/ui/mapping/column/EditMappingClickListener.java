package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.DbTable;
import com.vaadin.ui.Button;

class EditMappingClickListener implements Button.ClickListener {
    final MappingPanel panel;

    EditMappingClickListener(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DbTable item = (DbTable) panel.table.getValue();
        if (item != null) {
            panel.openEditor(item);
        }
    }
}
