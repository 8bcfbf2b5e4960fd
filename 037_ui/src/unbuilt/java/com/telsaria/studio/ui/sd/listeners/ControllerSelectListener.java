/*
 * When a controller file is picked, builds a new controller name from the current one and the
 * file, stores it on the screen, and refreshes the panel's controller fields.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.telsaria.studio.common.model.ControllerFile;
import com.vaadin.data.Property;

import java.util.Collections;

class ControllerSelectListener implements Property.ValueChangeListener {
    final ScreenPanel panel;

    ControllerSelectListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Ignored during panel refreshes and when the selection is cleared to null.
        if (panel.updating) {
            return;
        }

        ControllerFile controllerFile = (ControllerFile) event.getProperty().getValue();
        if (controllerFile == null) {
            return;
        }

        String oldValue = (String) panel.controllerField.getValue();

        // build new controller name
        String newValue = panel.controllerNameBuilder.buildControllerName(oldValue, false, controllerFile,
                Collections.EMPTY_MAP);

        panel.screen.setController(newValue);

        panel.refreshControllerFields();
    }
}
