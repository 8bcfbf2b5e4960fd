package com.telsaria.studio.ui.newproject;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

/**
 * Copies a folder chosen in the browser into the path field.
 */
class FolderSelectedListener implements ClickListener {
    final WorkspaceBrowseWindow wizard;
    final BrowseClickListener parentListener;

    FolderSelectedListener(BrowseClickListener parentListener, WorkspaceBrowseWindow wizard) {
        this.parentListener = parentListener;
        this.wizard = wizard;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        String path = wizard.getSelectedFolder();
        // A null or empty selection leaves the path unchanged.
        if (!Strings.isNullOrEmpty(path)) {
            // The raised depth lets the new path still rename the project. pathModificationNeeded is
            // cleared by hand so that name edits don't replace the chosen folder.
            parentListener.window.autoModification++;
            parentListener.window.pathModificationNeeded = false;
            parentListener.window.pathField.setValue(path);
            parentListener.window.autoModification--;
        }
    }
}
