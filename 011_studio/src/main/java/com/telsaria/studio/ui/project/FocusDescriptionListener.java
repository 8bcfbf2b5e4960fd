/*
 * Shows a fixed help text in the window's help panel when a component gains focus. One instance is
 * made per component with that component's description, so moving focus swaps the panel text.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents.FocusEvent;
import com.vaadin.event.FieldEvents.FocusListener;

class FocusDescriptionListener implements FocusListener {
    private String description;
    final NewProjectWindow window;

    public FocusDescriptionListener(NewProjectWindow window, String description) {
        this.window = window;
        this.description = description;
    }

    @Override
    public void focus(FocusEvent event) {
        window.helpPanel.setText(description);
    }
}
