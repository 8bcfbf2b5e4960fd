package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

import java.io.File;

class PathTextListener implements FieldEvents.TextChangeListener {

    final NewProjectWindow window;

    PathTextListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        // Unlike PathChangeListener, typing still goes on to derive the name. For example, a path
        // ending in "my-app" gives toProjectName("my-app").
        if (window.updateDepth == 0) {
            window.derivePath = false;
        }
        // Depth is raised so that the name update below cascades as a programmatic change.
        window.updateDepth++;

        String path = event.getText();
        if (window.deriveName) {
            String[] parts = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            String name = parts[parts.length - 1];
            String derivedName = window.projectService.toProjectName(name);
            window.nameField.setValue(derivedName);
        }

        window.updateDepth--;
    }
}
