package com.telsaria.studio.ui.newproject;

import com.google.common.base.Strings;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

/**
 * Copies a folder chosen in the browser into the path field.
 */
class FolderSelectedListener implements ClickListener {
    final BrowseWindowBase wizard;
    final BrowseClickListener parentListener;

    FolderSelectedListener(BrowseClickListener parentListener, BrowseWindowBase wizard) {
        this.parentListener = parentListener;
        this.wizard = wizard;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        String path = wizard.getSelectedPath();
        // A null or empty selection leaves the path unchanged.
        if (!Strings.isNullOrEmpty(path)) {
            // The raised depth lets the new path still rename the project. pathFollowsName is
            // cleared by hand so that name edits don't replace the chosen folder.
            parentListener.window.updatingDepth++;
            parentListener.window.pathFollowsName = false;
            parentListener.window.projectPathField.setValue(path);
            parentListener.window.updatingDepth--;
        }
    }
}
