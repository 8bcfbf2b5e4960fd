/*
 * Forwards a button click to the window's createProject(). The listener keeps no state apart from
 * the window reference, so a single instance can stay attached for as long as the window exists.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

/**
 * The button handler runs createProject(), which does all checking.
 */
class CreateProjectListener implements ClickListener {
    final NewProjectWindow window;

    CreateProjectListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(ClickEvent clickEvent) {
        window.createProject();
    }
}
