/*
 * Handles committed path field values. With autoModification at zero the user set the path, so
 * pathModificationNeeded is cleared. Otherwise, while nameModificationNeeded holds, the last path
 * segment is turned into a project name and written to the name field.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

import java.io.File;

class ProjectPathChangeListener implements ValueChangeListener {
    final NewProjectWindow window;

    ProjectPathChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if (window.autoModification == 0) {
            window.pathModificationNeeded = false;
        } else {
            // The counter stays raised while the name field is written, so the name listeners take
            // the new name as programmatic.
            window.autoModification++;

            String projectPath = (String) event.getProperty().getValue();
            if (window.nameModificationNeeded) {
                // a backslash separator has to be escaped for the regex
                String[] parts = projectPath.split(("\\".equals(File.separator)) ? "\\\\" : File.separator);
                // A value made only of separators splits to an empty array, which this check
                // skips.
                if (parts.length > 0) {
                    String title = parts[parts.length - 1];
                    String projectName = window.projectCreator.transformProjectName(title);
                    window.nameField.setValue(projectName);
                }
            }

            window.autoModification--;
        }
    }
}
