/*
 * Wraps a create-sample step in a CreateSampleTask and passes it to the screen's checkSession with
 * false, as the other project and sample buttons do.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

class CreateSampleListener implements Button.ClickListener {
    final ProjectSelectionScreen screen;

    CreateSampleListener(ProjectSelectionScreen screen) {
        this.screen = screen;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Runnable task = new CreateSampleTask(this);
        screen.checkSession(task, false);
    }
}
