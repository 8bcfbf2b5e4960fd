/*
 * Handles the edit button. With no row selected it does nothing, a view still flagged to choose a
 * primary key opens the primary-key chooser, and every other selection opens the regular mapping
 * editor.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.vaadin.ui.Button;

class MappingActionListener implements Button.ClickListener {
    final MappingPanel panel;

    MappingActionListener(MappingPanel panel) {
        this.panel = panel;
    }


    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        final Entity selection = (Entity) panel.table.getValue();
        if (selection == null) {
            return;
        }

        if (selection.getStatus().contains(EntityStatus.CHOOSE_PK) && selection.isViewType()) {
            panel.openChoosePkEditor(selection);
        } else {
            panel.openEditor(selection);
        }
    }
}
