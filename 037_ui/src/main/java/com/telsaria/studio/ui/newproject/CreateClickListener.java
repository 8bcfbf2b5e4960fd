/*
 * Forwards each click to the window's createProject call; the listener keeps no state beyond the
 * window it was built with.
 */
package com.telsaria.studio.ui.newproject;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

public class CreateClickListener implements ClickListener {

    final NewProjectWindow window;

    public CreateClickListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        window.createProject();
    }
}
