/*
 * Keeps the panel's buttons in step with the table selection. Refresh and remove need only a
 * selection, while the edit button's caption and enabled state depend on the selected mapping's
 * status.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
import com.vaadin.data.Property;

class SelectionChangeListener implements Property.ValueChangeListener {
    final MappingPanel owner;


    SelectionChangeListener(MappingPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        MappingEntity mapping = (MappingEntity) event.getProperty().getValue();
        // Each change first resets the edit button to enabled with its default caption, so a
        // caption set for an earlier selection does not linger.
        owner.editButton.setEnabled(true);
        owner.editButton.setCaption(owner.messages.getMessage("MappingPanel.editMapping"));
        if (mapping == null || mapping.hasError() || mapping.getStatus().contains(MappingStatus.LINK)) {
            // An erroneous or link row keeps the edit button only when it is a view that needs a
            // primary key, and then the caption switches to the key chooser.
            if (mapping != null && mapping.getStatus().contains(MappingStatus.NEEDS_PK)
                    && mapping.isViewType()) {
                owner.editButton.setCaption(owner.messages.getMessage("MappingPanel.choosePk"));
            } else {
                owner.editButton.setEnabled(false);
            }
        }
        owner.refreshButton.setEnabled(mapping != null);
        owner.removeButton.setEnabled(mapping != null);
    }
}
