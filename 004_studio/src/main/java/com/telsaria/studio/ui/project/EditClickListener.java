/*
 * Edit-button handler: each click calls the owner's openPage with no arguments, and the handler
 * keeps only the owner reference.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

/**
 * Opens the project editor through the owner's guarded openPage.
 */
public class EditClickListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    public EditClickListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.openPage();
    }
}
