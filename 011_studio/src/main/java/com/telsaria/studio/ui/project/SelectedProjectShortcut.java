/*
 * Keyboard shortcut that opens the project selected in the project table, calling openProject
 * directly rather than the session-checking open used by row clicks.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.model.Project;
import com.vaadin.event.ShortcutListener;

class SelectedProjectShortcut extends ShortcutListener {
    final ProjectSelectionScreen screen;

    SelectedProjectShortcut(ProjectSelectionScreen window, String caption, int keyCode, int... modifierKeys) {
        super(caption, keyCode, modifierKeys);
        this.screen = window;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        // Shortcuts fired on any other component are ignored.
        if (target != screen.projectTable) {
            return;
        }
        Object item = screen.projectTable.getValue();
        // No selection, or a value that is not a Project, does nothing.
        if (item instanceof Project) {
            screen.openProject((Project) item);
        }
    }
}
