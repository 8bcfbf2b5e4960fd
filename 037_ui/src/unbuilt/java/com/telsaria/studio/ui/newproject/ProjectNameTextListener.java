/*
 * On each keystroke in the name field, marks the name as user-typed and rebuilds namespace, path
 * and root package from the typed text, for each one that still follows the name.
 */
package com.telsaria.studio.ui.newproject;

import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;

import java.io.File;

class ProjectNameTextListener implements TextChangeListener {

    final NewProjectWindow window;

    ProjectNameTextListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void textChange(TextChangeEvent textChangeEvent) {
        // Cleared first so that the path field's value listener, fired by the setValue below, does
        // not feed a name back into this field.
        window.nameFollowsPath = false;
        String name = textChangeEvent.getText();
        window.updatingDepth++;
        if (window.namespaceFollowsName) {
            String namespace = window.projectGenerator.toNamespace(name);
            window.namespaceField.setValue(namespace);
        }
        if (window.pathFollowsName) {
            // With projects directory "/work/projects" and name "shop", the path becomes
            // "/work/projects/shop".
            window.projectPathField.setValue(window.studioSettings.getProjectsDir().toString() + File.separator + name);
        }
        if (window.rootPackageFollowsName)
            window.rootPackageField.setValue("com.company." + window.projectGenerator.toNamespace(name));
        window.updatingDepth--;
    }
}
