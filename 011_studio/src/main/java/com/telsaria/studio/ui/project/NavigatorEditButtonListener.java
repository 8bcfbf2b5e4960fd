/*
 * Click handler for the navigator's edit button: every click asks the stored navigator to open the
 * project settings, and it keeps no other state.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

class NavigatorEditButtonListener implements Button.ClickListener {
    final ProjectNavigatorContent navigator;

    NavigatorEditButtonListener(ProjectNavigatorContent navigator) {
        this.navigator = navigator;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        navigator.openProjectSettings();
    }
}
