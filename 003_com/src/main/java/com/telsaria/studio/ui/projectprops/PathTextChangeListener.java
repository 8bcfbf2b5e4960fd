/*
 * Handles keystroke-level edits of the path field. A user edit stops automatic path updates but
 * does not return early, so while the name is still automatic it is taken from the last folder of
 * the typed path.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

import java.io.File;

class PathTextChangeListener implements FieldEvents.TextChangeListener {

    final NewProjectWindow form;

    PathTextChangeListener(NewProjectWindow form) {
        this.form = form;
    }

    public void textChange(FieldEvents.TextChangeEvent textChangeEvent) {
        if (form.autoModification == 0) {
            // changed by user
            form.pathModificationNeeded = false;
        }

        form.autoModification++;

        final String path = textChangeEvent.getText();
        if (form.nameModificationNeeded) {
            // A backslash separator must be escaped for the regex split. For example,
            // "C:\work\demo" gives a last element of "demo".
            String[] split = path.split("\\".equals(File.separator) ? "\\\\" : File.separator);
            // Splitting a path made only of separators, such as "/", yields an empty array, so the
            // name falls back to the empty string.
            String lastFolder = split.length > 0 ? split[split.length - 1] : "";
            String name = form.projectCreator.transformProjectName(lastFolder);
            form.nameField.setValue(name);
        }

        form.autoModification--;
    }
}
