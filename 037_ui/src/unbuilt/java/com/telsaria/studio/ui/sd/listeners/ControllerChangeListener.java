/*
 * Recomputes whether the screen's controller may be edited whenever the controller field changes,
 * storing the result on the screen model and passing it on to the panel.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.telsaria.studio.backend.sd.ControllerInfo;
import com.telsaria.studio.backend.sd.ScreenLookup;
import com.vaadin.data.Property;

class ControllerChangeListener implements Property.ValueChangeListener {
    final ScreenPanel panel;

    ControllerChangeListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String controllerName = (String) panel.controllerField.getValue();
        ControllerInfo descr = ScreenLookup.findController(panel.screen.getModule(), controllerName);
        // A controller not found in the screen's module counts as editable; a found one follows
        // its own editable flag.
        boolean controllerEditable = descr == null || descr.editable;
        panel.screen.setControllerEditable(controllerEditable);

        ScreenPanel.updateControllerEditable(panel, controllerEditable);
    }
}
