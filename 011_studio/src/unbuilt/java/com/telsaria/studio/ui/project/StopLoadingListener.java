/*
 * Switches from the recent tab to the sample projects view and clears the flag; when the recent
 * tab is not active, the click does nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.ui.Button;

class StopLoadingListener implements Button.ClickListener {
    final ProjectSelectionScreen screen;

    StopLoadingListener(ProjectSelectionScreen screen) {
        this.screen = screen;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (screen.recentTabActive) {
            screen.showSampleProjects();
            screen.recentTabActive = false;
        }
    }
}
