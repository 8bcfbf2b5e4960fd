package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

import java.io.File;

/**
 * Programmatic name changes (counter nonzero) fill the other auto-fill fields. A user commit stops
 * name auto-fill.
 */
class ProjectNameChangeListener implements ValueChangeListener {
    final NewProjectWindow window;

    ProjectNameChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if (window.suppressUpdates != 0) {
            String projectName = (String) event.getProperty().getValue();

            // Raised so the fields set below do not count as user edits.
            window.suppressUpdates++;

            if (window.namespaceAutoFill) {
                String namespace = window.projectGenerator.generateNamespace(projectName);
                window.namespaceField.setValue(namespace);
                // For namespace n the root package becomes "com.company." + n.
                window.rootPackageField.setValue("com.company." + namespace);
            }
            if (window.pathAutoFill) {
                // With workspace "/ws" and name "demo", the path becomes "/ws/demo" where the
                // separator is "/".
                window.projectPathField.setValue(window.settings.getWorkspace().toString()
                        + File.separator + projectName);
            }
            if (window.rootPackageAutoFill) {
                window.rootPackageField.setValue("com.company."
                        + window.projectGenerator.generateNamespace(projectName));
            }

            window.suppressUpdates--;
        } else {
            window.nameAutoFill = false;
        }
    }
}
