/*
 * Runs as the user types in the project name field and pushes the typed text into the namespace,
 * path and root package fields whose ...ModificationNeeded flags are still set. Typing in the name
 * field always clears nameModificationNeeded.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

import java.io.File;

public class NameTextListener implements FieldEvents.TextChangeListener {

    final NewProjectWindow window;

    public NameTextListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        window.nameModificationNeeded = false;
        // Takes the text from the event, because during typing the field's value may not yet hold
        // what was typed.
        String name = event.getText();
        // The raised counter makes listeners fired by the setValue calls below treat those changes
        // as programmatic.
        window.autoModification++;
        if (window.namespaceModificationNeeded) {
            String derivedNamespace = window.projectCreator.transformProjectNamespace(name);
            window.namespaceField.setValue(derivedNamespace);
        }
        if (window.pathModificationNeeded) {
            String derivedPath = window.config.getWorkspacePath().toString() + File.separator + name;
            window.pathField.setValue(derivedPath);
        }
        if (window.rootPackageModificationNeeded) {
            window.rootPackageField.setValue("com.company." + window.projectCreator.transformProjectNamespace(name));
        }
        window.autoModification--;
    }
}
