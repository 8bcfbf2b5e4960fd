/*
 * After an access check, fetches a LocalHistoryWindow bean from the app and opens it through the
 * navigator's screen navigator.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.project.history.LocalHistoryWindow;
import com.vaadin.ui.Button;

class OpenSelectedProjectListener implements Button.ClickListener {
    final ProjectNavigatorContent window;

    OpenSelectedProjectListener(ProjectNavigatorContent window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // A failed check ends the click before any window is fetched.
        if (!this.window.permissions.checkAccess(true)) {
            return;
        }
        LocalHistoryWindow localWindow = this.window.app.getBean(LocalHistoryWindow.class);
        this.window.screenNavigator.open(localWindow);
    }
}
