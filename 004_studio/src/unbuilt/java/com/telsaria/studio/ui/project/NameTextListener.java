package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

import java.io.File;

/**
 * Fires while the user types, so the typed text counts as a hand edit of the name. The derived
 * fields follow every keystroke.
 */
class NameTextListener implements FieldEvents.TextChangeListener {

    final NewProjectWindow window;

    NameTextListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        window.deriveName = false;
        String name = event.getText();
        // Depth is raised so that the derived setValue calls are not taken as user edits.
        window.updateDepth++;
        if (window.deriveNamespace) {
            String derivedNamespace = window.projectService.toNamespace(name);
            window.namespaceField.setValue(derivedNamespace);
        }
        if (window.derivePath) {
            String derivedPath = window.studioContext.getProjectsDir().toString() + File.separator + name;
            window.pathField.setValue(derivedPath);
        }
        if (window.deriveRootPackage) {
            window.rootPackageField.setValue("com.company." + window.projectService.toNamespace(name));
        }
        window.updateDepth--;
    }
}
