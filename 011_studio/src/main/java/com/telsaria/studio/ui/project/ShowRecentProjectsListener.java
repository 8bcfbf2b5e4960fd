/*
 * Click handler that forwards every button click to the screen's showRecentProjects, which puts
 * the project table back into the content area and marks the recent tab active.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

public class ShowRecentProjectsListener implements Button.ClickListener {

    final ProjectSelectionScreen projectSelectionScreen;

    public ShowRecentProjectsListener(ProjectSelectionScreen projectSelectionScreen) {
        this.projectSelectionScreen = projectSelectionScreen;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        projectSelectionScreen.showRecentProjects();
    }

}
