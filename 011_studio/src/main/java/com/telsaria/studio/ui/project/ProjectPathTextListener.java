/*
 * Keystroke counterpart of ProjectPathChangeListener. Typing clears pathModificationNeeded unless
 * autoModification is already nonzero. The name field is refilled from the last path segment while
 * nameModificationNeeded holds.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;

import java.io.File;

class ProjectPathTextListener implements TextChangeListener {
    final NewProjectWindow window;

    ProjectPathTextListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(TextChangeEvent event) {
        if (window.autoModification == 0) {
            window.pathModificationNeeded = false;
        }
        // Unlike the value listener, this listener raises the counter for user typing as well. The
        // name field's listeners therefore treat the derived name as programmatic, and
        // nameModificationNeeded stays set.
        window.autoModification++;

        String projectPath = event.getText();
        if (window.nameModificationNeeded) {
            // a backslash separator has to be escaped for the regex
            String separator = ("\\".equals(File.separator)) ? "\\\\" : File.separator;
            // An empty text splits to one empty string, so the name is then derived from an empty
            // title.
            String[] parts = projectPath.split(separator);
            if (parts.length > 0) {
                String title = parts[parts.length - 1];
                String projectName = window.projectCreator.transformProjectName(title);
                window.nameField.setValue(projectName);
            }
        }

        window.autoModification--;
    }
}
