/*
 * Copies the simple class name parsed from a newly entered screen reference into the owning
 * conflict window's controller field. Null or empty references are ignored.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.ui.sd.template.ScreenResolveConflictWindow;
import com.google.common.base.Strings;
import com.telsaria.studio.common.ClassName;
import com.vaadin.data.Property;

class ControllerNameSyncListener implements Property.ValueChangeListener {
    final ScreenResolveConflictWindow owner;

    ControllerNameSyncListener(ScreenResolveConflictWindow owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String reference = (String) event.getProperty().getValue();
        if (Strings.isNullOrEmpty(reference)) {
            return;
        }

        // Each non-empty change overwrites the controller field, discarding any name typed there
        // earlier.
        ClassName cls = ClassName.parse(reference);
        owner.controllerField.setValue(cls.getSimpleName());
    }
}
