/*
 * Saves the settings window on click; only a true result from save notifies the window of the
 * entity change and closes it.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class OkClickListener implements ClickListener {
    final EntitySettingsWindow settingsWindow;

    OkClickListener(EntitySettingsWindow window) {
        settingsWindow = window;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        try {
            if (settingsWindow.save()) {
                settingsWindow.onEntityChanged(settingsWindow.entity);
                settingsWindow.close();
            }
        } catch (InvalidValueException e) {
            // A validation failure keeps the window open and shows the message as an error.
            settingsWindow.app.showError("Validation error", e.getMessage());
        }
    }
}
