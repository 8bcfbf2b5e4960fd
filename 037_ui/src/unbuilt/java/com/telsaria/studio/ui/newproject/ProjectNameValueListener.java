/*
 * Propagates name changes made during automatic filling to namespace, path and root package, for
 * each field still following the name; a change at zero depth only marks the name as user-set.
 */
package com.telsaria.studio.ui.newproject;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

import java.io.File;

class ProjectNameValueListener implements ValueChangeListener {

    final NewProjectWindow window;

    ProjectNameValueListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void valueChange(ValueChangeEvent valueChangeEvent) {
        // reset sets the name at depth one, so "untitled" takes the branch below and fills the
        // dependent fields.
        if (window.updatingDepth == 0) {
            window.nameFollowsPath = false;
            return;
        }

        String name = (String) valueChangeEvent.getProperty().getValue();
        // Raised before the nested setValue calls so the path field's value listener sees them as
        // automatic and keeps pathFollowsName set.
        window.updatingDepth++;
        if (window.namespaceFollowsName) {
            String namespace = window.projectGenerator.toNamespace(name);
            window.namespaceField.setValue(namespace);
        }
        if (window.pathFollowsName) {
            window.projectPathField.setValue(window.studioSettings.getProjectsDir().toString() + File.separator + name);
        }
        if (window.rootPackageFollowsName)
            window.rootPackageField.setValue("com.company." + window.projectGenerator.toNamespace(name));
        window.updatingDepth--;
    }
}
