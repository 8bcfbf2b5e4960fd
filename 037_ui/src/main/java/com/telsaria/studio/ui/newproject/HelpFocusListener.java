/*
 * Shows a fixed description in the window's help panel whenever the component it listens to gains
 * focus, so the panel reflects the most recently focused one.
 */
package com.telsaria.studio.ui.newproject;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents.FocusEvent;
import com.vaadin.event.FieldEvents.FocusListener;

public class HelpFocusListener implements FocusListener {

    final NewProjectWindow window;

    private String description;

    public HelpFocusListener(NewProjectWindow w, String description) {
        this.window = w;
        this.description = description;
    }

    @Override
    public void focus(FocusEvent focusEvent) {
        window.helpPanel.setText(this.description);
    }
}
