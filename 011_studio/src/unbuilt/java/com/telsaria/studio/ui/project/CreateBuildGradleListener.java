/*
 * Asks the navigator's workspace to create build.gradle when the button is clicked.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

import java.nio.file.Paths;

class CreateBuildGradleListener implements Button.ClickListener {
    final ProjectNavigatorContent window;

    CreateBuildGradleListener(ProjectNavigatorContent window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The path is relative, so workspace.create decides where it lands.
        window.workspace.create(Paths.get("build.gradle"), 0);
    }
}
