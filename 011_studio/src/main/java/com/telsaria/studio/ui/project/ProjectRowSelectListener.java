/*
 * Handles left clicks on a project row: a double click opens the project through the session
 * check, and a single click selects its table row.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.Project;
import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;

class ProjectRowSelectListener implements LayoutEvents.LayoutClickListener {
    final Project project;
    final ProjectRowGenerator generator;

    ProjectRowSelectListener(ProjectRowGenerator generator, Project project) {
        this.generator = generator;
        this.project = project;
    }

    @Override
    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
        // Right and middle clicks fall through with no effect.
        if(event.getButton() == MouseEventDetails.MouseButton.LEFT) {
            if (event.isDoubleClick()) {
                this.generator.screen.checkSessionAndOpenProject(this.project);
            } else {
                this.generator.screen.projectTable.select(this.project);
            }
        }
    }
}
