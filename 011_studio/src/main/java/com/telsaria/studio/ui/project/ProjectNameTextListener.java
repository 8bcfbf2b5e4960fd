/*
 * Runs on each text change typed into the project name field. Because the user is typing,
 * nameModificationNeeded is cleared first. Then the namespace, path and root package fields are
 * regenerated from the typed text, each only while its own flag is still set.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;

import java.io.File;

class ProjectNameTextListener implements TextChangeListener {
    final NewProjectWindow window;

    ProjectNameTextListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(TextChangeEvent event) {
        window.nameModificationNeeded = false;

        String projectName = event.getText();

        // The counter is raised around the writes so the target fields' value listeners see them
        // as programmatic and keep their flags.
        window.autoModification++;

        if (window.namespaceModificationNeeded) {
            String namespace = window.projectCreator.transformProjectNamespace(projectName);
            window.namespaceField.setValue(namespace);
        }
        if (window.pathModificationNeeded) {
            window.pathField.setValue(window.config.getWorkspacePath().toString()
                    + File.separator + projectName);
        }

        if (window.rootPackageModificationNeeded) {
            // The root package is the fixed prefix com.company. followed by the namespace derived
            // from the name, for example com.company. plus whatever transformProjectNamespace
            // returns.
            window.rootPackageField.setValue("com.company."
                    + window.projectCreator.transformProjectNamespace(projectName));
        }

        window.autoModification--;
    }
}
