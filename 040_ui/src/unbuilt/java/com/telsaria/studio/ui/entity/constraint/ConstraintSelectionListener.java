package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.common.model.UniqueConstraint;
import com.vaadin.data.Property;

/**
 * Shows the attribute editor and enables Remove only while a constraint row is selected.
 */
class ConstraintSelectionListener implements Property.ValueChangeListener {

    final UniqueConstraintPanel panel;

    ConstraintSelectionListener(UniqueConstraintPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // A null selection, or any value that is not a UniqueConstraint, takes the else branch.
        if (value != null && value instanceof UniqueConstraint) {
            panel.attributeEditor.setVisible(true);
            UniqueConstraint constraint = (UniqueConstraint) value;
            panel.fillAttributeOptions(constraint.getAttributes());
            panel.removeButton.setEnabled(true);
        } else {
            panel.removeButton.setEnabled(false);
            panel.attributeEditor.setVisible(false);
        }
    }
}
