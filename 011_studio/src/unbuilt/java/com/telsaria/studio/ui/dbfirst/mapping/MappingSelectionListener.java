/*
 * Keeps the panel's buttons in step with the table selection. On each change the edit button
 * starts enabled with its default caption and is then narrowed down.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.vaadin.data.Property;

class MappingSelectionListener implements Property.ValueChangeListener {
    final MappingPanel panel;

    MappingSelectionListener(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        final Entity selected = (Entity) valueChangeEvent.getProperty().getValue();
        panel.editButton.setEnabled(true);
        panel.editButton.setCaption(panel.messages.get("MappingPanel.editMapping"));
        // No selection, an entity with errors or a link disables edit, except that a view still
        // flagged to choose a primary key keeps it enabled under the choose-key caption.
        if (selected == null || selected.hasErrors() || selected.getStatus().contains(EntityStatus.LINK)) {
            if (selected != null && selected.getStatus().contains(EntityStatus.CHOOSE_PK) && selected.isViewType()) {
                panel.editButton.setCaption(panel.messages.get("MappingPanel.choosePk"));
            } else {
                panel.editButton.setEnabled(false);
            }
        }
        // Refresh and remove only need some selection.
        panel.refreshButton.setEnabled(selected != null);
        panel.removeButton.setEnabled(selected != null);
    }
}
