/*
 * Handles clicks on a project row. With the left button, a double click opens the project through
 * the list view and a single click selects it in the table; clicks with any other button do
 * nothing.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.model.Project;
import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;

class ProjectLayoutClickListener implements LayoutEvents.LayoutClickListener {
    final Project project;
    final ProjectColumnGenerator parent;

    ProjectLayoutClickListener(ProjectColumnGenerator columnGenerator, Project project) {
        this.parent = columnGenerator;
        this.project = project;
    }

    @Override
    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
        if (event.getButton() == MouseEventDetails.MouseButton.LEFT) {
            if (event.isDoubleClick()) {
                parent.listView.openProject(project);
            } else {
                parent.listView.table.select(project);
            }
        }
    }
}
