/*
 * When a controller type is chosen, resolves the short name in the controller field into a full
 * class name for that type, stores it on the screen and updates the screen's controller. It does
 * nothing while fields are being reloaded or when the value is cleared to null.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.common.model.ControllerRef;
import com.vaadin.data.Property;

import java.util.Collections;

class ControllerTypeChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    ControllerTypeChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.updating) {
            return;
        }

        ControllerRef controller = (ControllerRef) event.getProperty().getValue();
        if (controller == null) {
            return;
        }

        String shortName = (String) owner.controllerField.getValue();
        // This call passes false and an empty map.
        String fqn = owner.ancestorResolver.resolveController(shortName, false, controller, Collections.EMPTY_MAP);
        owner.screen.setController(fqn);
        owner.updateScreenController();
    }
}
