/*
 * Handles committed changes to the path field: a change at zero depth only marks the path as
 * user-set, while one made during automatic filling derives the project name from the last path
 * segment if the name still follows the path.
 */
package com.telsaria.studio.ui.newproject;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

import java.io.File;

class PathValueListener implements ValueChangeListener {

    final NewProjectWindow window;

    PathValueListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void valueChange(ValueChangeEvent valueChangeEvent) {
        // A user's committed path does not rename the project here; renaming while typing is done
        // by PathTextListener.
        if (window.updatingDepth == 0) {
            window.pathFollowsName = false;
            return;
        }
        window.updatingDepth++;
        String path = (String) valueChangeEvent.getProperty().getValue();
        if (window.nameFollowsPath) {
            String[] splittedPath = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            String name = splittedPath.length > 0 ? splittedPath[splittedPath.length - 1] : "";
            String namespace = window.projectGenerator.toProjectName(name);
            window.projectNameField.setValue(namespace);
        }
        window.updatingDepth--;
    }
}
