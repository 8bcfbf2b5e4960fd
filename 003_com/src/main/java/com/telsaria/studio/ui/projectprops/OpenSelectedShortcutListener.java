/*
 * Handles a keyboard shortcut that opens the project currently selected in the owner's project
 * table, using the same session check as a click on a project.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.model.Project;
import com.vaadin.event.ShortcutListener;

class OpenSelectedShortcutListener extends ShortcutListener {

    final ProjectSelectionScreen owner;

    OpenSelectedShortcutListener(ProjectSelectionScreen owner, String caption,
                                 int shortcutKeyCode, int... modifierKeys) {
        super(caption, shortcutKeyCode, modifierKeys);
        this.owner = owner;

    }

    @Override
    public void handleAction(Object sender, Object target) {
        // The shortcut fires only when the project table is the target. From any other component
        // it does nothing.
        if (target != owner.projectTable) {
            return;
        }
        Object value = owner.projectTable.getValue();
        // With no selection, or a value that is not a Project, nothing happens.
        if (value instanceof Project) {
            owner.checkSessionAndOpenProject((Project) value);
        }
    }

}
