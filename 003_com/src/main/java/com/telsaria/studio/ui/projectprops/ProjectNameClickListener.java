/*
 * Opens a project when the user left-clicks its name block, after the owner's session check.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Project;
import com.vaadin.event.LayoutEvents.LayoutClickEvent;
import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.shared.MouseEventDetails.MouseButton;

class ProjectNameClickListener implements LayoutClickListener {

    final Project project;
    final ProjectColumnGenerator projectColumnGenerator;

    ProjectNameClickListener(ProjectColumnGenerator projectColumnGenerator, Project project) {
        this.projectColumnGenerator = projectColumnGenerator;
        this.project = project;
    }

    @Override
    public void layoutClick(LayoutClickEvent event) {
        // Only the left button acts. A single left click on the name opens the project, while on
        // the rest of the row it only selects.
        if (event.getButton() == MouseButton.LEFT) {
            projectColumnGenerator.owner.checkSessionAndOpenProject(project);
        }
    }

}
