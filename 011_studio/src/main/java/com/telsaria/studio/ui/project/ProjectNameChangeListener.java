/*
 * Reacts to committed values of the project name field. While autoModification is nonzero, it
 * derives a new value for each of the namespace, path and root package fields whose modification
 * flag is still set. A change seen with autoModification at zero instead clears
 * nameModificationNeeded.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

import java.io.File;

class ProjectNameChangeListener implements ValueChangeListener {
    final NewProjectWindow window;

    ProjectNameChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if (window.autoModification != 0) {
            String projectName = (String) event.getProperty().getValue();

            // Raising the counter again before the setValue calls keeps it nonzero inside the
            // namespace, path and root package listeners. Those listeners then leave their own
            // flags set instead of treating the writes as user edits.
            window.autoModification++;

            if (window.namespaceModificationNeeded) {
                String namespace = window.projectCreator.transformProjectNamespace(projectName);
                window.namespaceField.setValue(namespace);
            }
            if (window.pathModificationNeeded) {
                // Example: workspace path /ws and name demo give /ws/demo where the separator is a
                // slash.
                window.pathField.setValue(window.config.getWorkspacePath().toString()
                        + File.separator + projectName);
            }
            if (window.rootPackageModificationNeeded) {
                window.rootPackageField.setValue("com.company."
                        + window.projectCreator.transformProjectNamespace(projectName));
            }

            window.autoModification--;
        } else {
            // Reached only for a change made while autoModification is zero.
            window.nameModificationNeeded = false;
        }
    }
}
