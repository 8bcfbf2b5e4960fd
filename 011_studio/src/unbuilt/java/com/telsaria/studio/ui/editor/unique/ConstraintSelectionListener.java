/*
 * Keeps the panel's controls in step with the table selection. Selecting a constraint shows the
 * attribute selector, fills it with that constraint's attributes and enables Add. Clearing the
 * selection, or selecting anything that is not a UniqueConstraint, disables Add and hides the
 * selector.
 */
package com.telsaria.studio.ui.editor.unique;

import com.telsaria.studio.common.model.UniqueConstraint;
import com.vaadin.data.Property;

class ConstraintSelectionListener implements Property.ValueChangeListener {
    final EntityUniqueConstraintPanel panel;

    ConstraintSelectionListener(EntityUniqueConstraintPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object constraint = event.getProperty().getValue();
        if (constraint != null && constraint instanceof UniqueConstraint) {
            panel.attributeSelector.setVisible(true);
            UniqueConstraint selected = (UniqueConstraint) constraint;
            // Repopulating the selector on each selection keeps the chosen list from showing
            // another constraint's attributes.
            panel.populateAttributes(selected.getAttributes());
            panel.addButton.setEnabled(true);
        } else {
            panel.addButton.setEnabled(false);
            panel.attributeSelector.setVisible(false);
        }
    }
}
