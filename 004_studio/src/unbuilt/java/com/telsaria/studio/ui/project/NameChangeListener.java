package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

import java.io.File;

class NameChangeListener implements Property.ValueChangeListener {

    final NewProjectWindow window;

    NameChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // A change at depth 0 came from the user, so the name stops following the path and nothing
        // is derived from it.
        if (window.updateDepth == 0) {
            window.deriveName = false;
            return;
        }
        String name = (String) event.getProperty().getValue();
        // Depth is raised so that the setValue calls below are not taken as user edits of those
        // fields.
        window.updateDepth++;
        if (window.deriveNamespace) {
            String derivedNamespace = window.projectService.toNamespace(name);
            window.namespaceField.setValue(derivedNamespace);
            window.rootPackageField.setValue("com.company." + derivedNamespace);
        }
        if (window.derivePath) {
            // For example, the name "demo" gives the projects directory, then the separator, then
            // "demo".
            String derivedPath = window.studioContext.getProjectsDir().toString() + File.separator + name;
            window.pathField.setValue(derivedPath);
        }
        if (window.deriveRootPackage) {
            window.rootPackageField.setValue("com.company." + window.projectService.toNamespace(name));
        }
        window.updateDepth--;
    }
}
