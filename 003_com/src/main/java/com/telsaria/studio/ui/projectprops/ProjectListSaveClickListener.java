/*
 * Button click handler that passes a ProjectFieldFocusRunnable, which opens the new-project
 * window, to the screen's checkSession with false as the second argument.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

class ProjectListSaveClickListener implements Button.ClickListener {
    final ProjectSelectionScreen owner;

    ProjectListSaveClickListener(ProjectSelectionScreen owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        owner.checkSession(
                new ProjectFieldFocusRunnable(this), false);
    }
}
