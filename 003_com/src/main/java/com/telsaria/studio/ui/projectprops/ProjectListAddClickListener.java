/*
 * Button click handler that forwards every click to its ProjectSelectionScreen, asking it to show
 * the recent projects; the event itself is ignored.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

class ProjectListAddClickListener implements Button.ClickListener {
    final ProjectSelectionScreen owner;

    ProjectListAddClickListener(ProjectSelectionScreen owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        owner.showRecentProjects();
    }
}
