/*
 * Clears rootPackageModificationNeeded when the root package field changes while autoModification
 * is zero, that is, on a user edit. After that, project name edits no longer overwrite the root
 * package.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class RootPackageChangeListener implements ValueChangeListener {
    final NewProjectWindow window;

    RootPackageChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if (window.autoModification == 0) {
            window.rootPackageModificationNeeded = false;
        }
    }
}
