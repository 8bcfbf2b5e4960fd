package com.telsaria.studio.ui.entity.constraint;

import com.vaadin.ui.Button;

/**
 * Click handler for the Add button; it delegates to the panel.
 */
class AddConstraintListener implements Button.ClickListener {

    final UniqueConstraintPanel panel;

    AddConstraintListener(UniqueConstraintPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.addConstraint();
    }
}
