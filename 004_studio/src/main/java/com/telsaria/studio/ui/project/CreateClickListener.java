/*
 * Forwards each button click to createProject on the window given at construction and does no work
 * of its own.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button;

class CreateClickListener implements Button.ClickListener {

    final NewProjectWindow window;

    CreateClickListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.createProject();
    }
}
