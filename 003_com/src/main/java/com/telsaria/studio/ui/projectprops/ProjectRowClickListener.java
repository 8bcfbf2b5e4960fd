/*
 * Handles left clicks anywhere in a project row's cell. A double click opens the project through
 * the session check, and a single click selects it in the table.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Project;
import com.vaadin.event.LayoutEvents.LayoutClickEvent;
import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.shared.MouseEventDetails.MouseButton;

class ProjectRowClickListener implements LayoutClickListener {

    final Project project;
    final ProjectColumnGenerator projectColumnGenerator;

    ProjectRowClickListener(ProjectColumnGenerator projectColumnGenerator, Project project) {
        this.projectColumnGenerator = projectColumnGenerator;
        this.project = project;
    }

    @Override
    public void layoutClick(LayoutClickEvent event) {
        if (event.getButton() == MouseButton.LEFT) {
            if (event.isDoubleClick()) {// 双击
                projectColumnGenerator.owner.checkSessionAndOpenProject(project);
            } else {
                // Selecting sets the table value, and that value is what
                // OpenSelectedShortcutListener reads to open a project from the keyboard.
                projectColumnGenerator.owner.projectTable.select(project);
            }
        }
    }

}
