/*
 * Reacts to selection changes in the owner's table. A selected Index shows nameAttributes, loads
 * that index's attributes and enables Delete; no selection or any other value hides the list and
 * disables Delete.
 */
package com.telsaria.studio.ui.ed.unique;

import com.telsaria.studio.common.model.Index;
import com.vaadin.data.Property;

class IndexSelectionListener implements Property.ValueChangeListener {

    final EntityIndexesPanel owner;

    IndexSelectionListener(EntityIndexesPanel panel) {
        owner = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object o = event.getProperty().getValue();
        if ((o != null) && (o instanceof Index)) {
            owner.nameAttributes.setVisible(true);
            final Index index = (Index) o;
            owner.initNameAttributes(index.getAttributes());
            owner.deleteButton.setEnabled(true);
        } else {
            owner.deleteButton.setEnabled(false);
            owner.nameAttributes.setVisible(false);
        }
    }
}
