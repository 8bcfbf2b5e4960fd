/*
 * Keeps the form's namespace, path and root package fields in step with the project name. A change
 * that arrives while the form's autoModification counter is zero counts as a user edit, and its
 * only effect is to stop the name from being rewritten later.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

import java.io.File;

class NameValueChangeListener implements Property.ValueChangeListener {
    final NewProjectWindow form;

    NameValueChangeListener(NewProjectWindow form) {
        this.form = form;
    }

    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        if (form.autoModification == 0) {
            // changed by user
            form.nameModificationNeeded = false;
            return;
        }
        String name = (String) valueChangeEvent.getProperty().getValue();
        // Raising the counter during the writes below makes the other fields' listeners treat
        // those writes as automatic, so they keep their own update flags set.
        form.autoModification++;

        if (form.namespaceModificationNeeded) {
            String namespace = form.projectCreator.transformProjectNamespace(name);
            form.namespaceField.setValue(namespace);
        }

        if (form.pathModificationNeeded) {
            form.pathField.setValue(form.config.getWorkspacePath().toString() + File.separator + name);
        }

        if (form.rootPackageModificationNeeded) {
            form.rootPackageField.setValue("com.company." + form.projectCreator.transformProjectNamespace(name));
        }

        form.autoModification--;
    }
}
