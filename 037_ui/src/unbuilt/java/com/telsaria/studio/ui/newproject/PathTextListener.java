/*
 * On each keystroke in the path field, stops the path following the name if the edit is the
 * user's, and while the name follows the path derives the name from the last path segment.
 */
package com.telsaria.studio.ui.newproject;

import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;

import java.io.File;

class PathTextListener implements TextChangeListener {

    final NewProjectWindow window;

    PathTextListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void textChange(TextChangeEvent textChangeEvent) {
        if (window.updatingDepth == 0)
        window.pathFollowsName = false;
        window.updatingDepth++;
        String path = textChangeEvent.getText();
        if (window.nameFollowsPath) {
            // A backslash separator must be escaped for the regex split; "/work/shop/" gives ["",
            // "work", "shop"] so the name comes from "shop", while "/" alone gives an empty array
            // and an empty name.
            String[] splittedPath = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            String name = splittedPath.length > 0 ? splittedPath[splittedPath.length - 1] : "";
            String namespace = window.projectGenerator.toProjectName(name);
            window.projectNameField.setValue(namespace);
        }
        window.updatingDepth--;
    }
}
