/*
 * Button click listener that opens the project settings on the given navigator page each time the
 * button is clicked; it keeps no other state.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

class RunActionClickListener implements Button.ClickListener {
    final ProjectNavigatorContent page;

    RunActionClickListener(ProjectNavigatorContent page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        page.openProjectSettings();
    }
}
