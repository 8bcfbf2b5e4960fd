package com.telsaria.studio.ui.entity.constraint;

import com.vaadin.ui.Button;

/**
 * Click handler for the Remove button; it removes the selected constraint.
 */
class RemoveConstraintListener implements Button.ClickListener {

    final UniqueConstraintPanel panel;

    RemoveConstraintListener(UniqueConstraintPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.removeConstraint();
    }
}
