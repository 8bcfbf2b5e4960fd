/*
 * Runs as the user types in the path field and, while nameModificationNeeded is set, fills the
 * name field from the last segment of the typed path through transformProjectName.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

import java.io.File;

public class PathTextListener implements FieldEvents.TextChangeListener {

    final NewProjectWindow window;

    public PathTextListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        // Unlike the value-change listener, a user edit here does not return early: the path stops
        // being derived but still drives the name.
        if (window.autoModification == 0) {
            window.pathModificationNeeded = false;
        }
        window.autoModification++;

        String path = event.getText();
        if (window.nameModificationNeeded) {
            String[] parts = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            String name = parts.length > 0 ? parts[parts.length - 1] : "";
            String derivedName = window.projectCreator.transformProjectName(name);
            window.nameField.setValue(derivedName);
        }

        window.autoModification--;
    }
}
