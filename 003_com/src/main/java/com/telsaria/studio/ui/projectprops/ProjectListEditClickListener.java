/*
 * Button click handler that forwards every click to its ProjectSelectionScreen, asking it to show
 * samples; the click event is ignored.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

class ProjectListEditClickListener implements Button.ClickListener {
    final ProjectSelectionScreen owner;

    ProjectListEditClickListener(ProjectSelectionScreen owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        owner.showSamples();
    }
}
