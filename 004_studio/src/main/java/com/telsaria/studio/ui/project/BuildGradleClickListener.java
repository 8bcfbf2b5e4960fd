/*
 * Click handler for the settings button: it asks the owner's ide object to open the relative path
 * build.gradle, passing 0 as the second argument, and keeps no other state.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

import java.nio.file.Paths;

class BuildGradleClickListener implements Button.ClickListener {

    final ProjectNavigatorContent owner;

    BuildGradleClickListener(ProjectNavigatorContent owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.ide.open(Paths.get("build.gradle"), 0);
    }
}
