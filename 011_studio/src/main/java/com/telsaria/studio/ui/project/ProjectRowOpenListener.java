/*
 * Opens the row's project, after the screen's session check, when the name area is left-clicked;
 * other mouse buttons do nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.Project;
import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;

class ProjectRowOpenListener implements LayoutEvents.LayoutClickListener {
    final Project project;
    final ProjectRowGenerator generator;

    ProjectRowOpenListener(ProjectRowGenerator generator, Project project) {
        this.generator = generator;
        this.project = project;
    }

    @Override
    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
        // Only the left button counts, for single and double clicks alike.
        if(event.getButton() == MouseEventDetails.MouseButton.LEFT) {
            generator.screen.checkSessionAndOpenProject(project);
        }
    }
}
