/*
 * Reacts to value changes of the project path field. A change made while autoModification is zero
 * counts as a user edit: it clears pathModificationNeeded and does nothing else. Otherwise, while
 * nameModificationNeeded is set, the last path segment passed through transformProjectName becomes
 * the project name.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

import java.io.File;

public class PathChangeListener implements Property.ValueChangeListener {

    final NewProjectWindow window;

    public PathChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (window.autoModification == 0) {
            window.pathModificationNeeded = false;
            return;
        }

        window.autoModification++;

        String path = (String) event.getProperty().getValue();
        if (window.nameModificationNeeded) {
            // A lone backslash is not a valid regex, so on Windows the separator is escaped to
            // match one literal backslash.
            String[] parts = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            // split drops trailing empty strings, so "/work/demo/" yields "demo", while "/" yields
            // an empty array and therefore an empty name.
            String name = parts.length > 0 ? parts[parts.length - 1] : "";
            String derivedName = window.projectCreator.transformProjectName(name);
            window.nameField.setValue(derivedName);
        }

        window.autoModification--;
    }
}
