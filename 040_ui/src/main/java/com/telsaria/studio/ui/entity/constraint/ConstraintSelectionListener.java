/*
 * Reacts to selection changes in the index table. Selecting an Index shows the attribute selector,
 * loads it with that index's attributes and enables delete. Any other selection hides the selector
 * and disables delete.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.vaadin.data.Property;

class ConstraintSelectionListener implements Property.ValueChangeListener {

    final EntityIndexesPanel panel;

    ConstraintSelectionListener(EntityIndexesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // A null selection, or any value that is not an Index, takes the else branch.
        if (value != null && value instanceof Index) {
            panel.nameAttributes.setVisible(true);
            Index constraint = (Index) value;
            // The selector is made visible first and then filled from the newly selected index, so
            // it shows that index's attributes.
            panel.initNameAttributes(constraint.getAttributes());
            panel.deleteButton.setEnabled(true);
        } else {
            panel.deleteButton.setEnabled(false);
            panel.nameAttributes.setVisible(false);
        }
    }
}
