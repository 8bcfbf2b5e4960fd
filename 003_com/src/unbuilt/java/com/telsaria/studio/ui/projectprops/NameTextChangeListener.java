/*
 * Handles keystroke-level edits of the project name. Any typed change stops automatic name
 * filling, and the text is copied as it is typed into the namespace, path and root package fields
 * whose autoFill flag is still set.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

import java.io.File;

class NameTextChangeListener implements FieldEvents.TextChangeListener {

    final NewProjectWindow form;

    NameTextChangeListener(NewProjectWindow form) {
        this.form = form;
    }

    public void textChange(FieldEvents.TextChangeEvent textChangeEvent) {
        form.autoFillName = false;
        String name = textChangeEvent.getText();
        // updateDepth stays raised for the duration of the writes below and is lowered again once
        // they are done.
        form.updateDepth++;

        if (form.autoFillNamespace) {
            String namespace = form.projectService.toNamespace(name);
            form.namespaceField.setValue(namespace);
        }

        if (form.autoFillPath) {
            // For a workspace of /home/ws and the name demo, the path becomes /home/ws/demo with a
            // "/" separator.
            form.pathField.setValue(form.settings.getWorkspace().toString() + File.separator + name);
        }

        if (form.autoFillRootPackage) {
            form.rootPackageField.setValue("com.company." + form.projectService.toNamespace(name));
        }
        form.updateDepth--;
    }

}
