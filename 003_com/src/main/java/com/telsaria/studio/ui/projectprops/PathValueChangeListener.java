/*
 * Handles committed values of the path field. A user change, made with the counter at zero, only
 * stops automatic path updates and returns. A programmatic change, such as the one written by the
 * name listener, derives the name again from the last path folder while the name is still
 * automatic.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

import java.io.File;

class PathValueChangeListener implements Property.ValueChangeListener {
    final NewProjectWindow form;

    PathValueChangeListener(NewProjectWindow form) {
        this.form = form;
    }

    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        if (form.autoModification == 0) {
            // changed by user
            form.pathModificationNeeded = false;
            return;
        }

        // The counter is raised so that the name write below is not taken for a user edit.
        form.autoModification++;

        final String path = (String) valueChangeEvent.getProperty().getValue();
        if (form.nameModificationNeeded) {
            String[] split = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            String lastFolder = split.length > 0 ? split[split.length - 1] : "";
            String name = form.projectCreator.transformProjectName(lastFolder);
            form.nameField.setValue(name);
        }
        form.autoModification--;
    }

}
