package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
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
        // Views needing a primary key go to the key chooser instead of the editor.
        if (mapping.getStatus().contains(MappingStatus.NEEDS_PK) && mapping.isViewType()) {
            owner.openChoosePkEditor(mapping);
        } else {
            owner.openEditor(mapping);
        }
    }
}
