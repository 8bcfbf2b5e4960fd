package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

class LoadSamplesListener implements Button.ClickListener {
    final ProjectSelectionScreen screen;

    LoadSamplesListener(ProjectSelectionScreen screen) {
        this.screen = screen;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Loading is wrapped in a task and handed to the screen's checkSession.
        Runnable task = new LoadSamplesTask(this);
        this.screen.checkSession(task, false);
    }
}
