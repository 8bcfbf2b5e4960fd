/*
 * Row button listener that hands the screen a task showing the local history window for its
 * project.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Button;

class ShowHistoryListener implements Button.ClickListener {
    final Project project;
    final ProjectRowGenerator generator;

    ShowHistoryListener(ProjectRowGenerator generator, Project project) {
        this.generator = generator;
        this.project = project;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        ProjectSelectionScreen screen = generator.screen;
        // The lambda captures this local copy; false is the same flag that the delete and sample
        // buttons pass to checkSession.
        Project project = this.project;
        // The history dialog for this row's project is requested through checkSession rather
        // than opened directly.
        screen.checkSession(() -> generator.screen.showLocalHistoryWindow(project), false);
    }
}
