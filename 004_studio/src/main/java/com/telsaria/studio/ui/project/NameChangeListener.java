/*
 * Reacts to value changes of the project name field and keeps the namespace, path and root package
 * fields in step with it, each only while its ...ModificationNeeded flag is set. The window's
 * autoModification counter separates changes made by code (nonzero) from changes made by the user
 * (zero).
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

import java.io.File;

public class NameChangeListener implements Property.ValueChangeListener {

    final NewProjectWindow window;

    public NameChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // A user-made change stops the name from being derived further, and nothing is passed on
        // to the other fields.
        if (window.autoModification == 0) {
            window.nameModificationNeeded = false;
            return;
        }
        String name = (String) event.getProperty().getValue();
        // Raised before the setValue calls below so that any listener they trigger sees a nonzero
        // count and treats the change as programmatic; it is lowered again at the end.
        window.autoModification++;
        if (window.namespaceModificationNeeded) {
            String derivedNamespace = window.projectCreator.transformProjectNamespace(name);
            window.namespaceField.setValue(derivedNamespace);
        }
        if (window.pathModificationNeeded) {
            // For example, the name "demo" gives the workspace path, then the separator, then
            // "demo".
            String derivedPath = window.config.getWorkspacePath().toString() + File.separator + name;
            window.pathField.setValue(derivedPath);
        }
        // If transformProjectNamespace returns "demo", the root package becomes
        // "com.company.demo".
        if (window.rootPackageModificationNeeded) {
            window.rootPackageField.setValue("com.company." + window.projectCreator.transformProjectNamespace(name));
        }
        window.autoModification--;
    }
}
