package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

/**
 * Opens the project editor through the owner's guarded openSettingsWindow.
 */
class EditClickListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    EditClickListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.openSettingsWindow();
    }
}
