/*
 * Copies the folder picked in the workspace browser into the project path field when the browser's
 * OK button is clicked. It reaches the new-project window through the BrowseButtonListener that
 * created it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.google.common.base.Strings;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class FolderSelectedListener implements ClickListener {
    final WorkspaceBrowseWindow dialog;
    final BrowseButtonListener window;

    FolderSelectedListener(BrowseButtonListener window, WorkspaceBrowseWindow dialog) {
        this.window = window;
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        String selectedPath = dialog.getSelectedFolder();
        // A null or empty selection leaves the path field and all flags untouched.
        if (!Strings.isNullOrEmpty(selectedPath)) {
            // The counter is raised around setValue so the path field's listeners treat the write
            // as programmatic. pathModificationNeeded is cleared first, so later name edits no
            // longer overwrite the chosen folder.
            window.window.autoModification++;
            window.window.pathModificationNeeded = false;
            window.window.pathField.setValue(selectedPath);
            window.window.autoModification--;
        }
    }
}
