/*
 * Opens a directory chooser for the project path when the browse button is clicked. Both chooser
 * listeners receive this listener, and the confirm listener reaches the window's path field
 * through it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;

import com.vaadin.ui.Button;

class BrowseClickListener implements Button.ClickListener {

    final NewProjectWindow window;

    BrowseClickListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DirectoryChooser dialog = new DirectoryChooser(
                window.messages, window.app, window.studioContext);
        dialog.addSelectionListener(new FolderSelectionListener(this, dialog));
        window.app.showWindow(dialog);
        dialog.addConfirmListener(new FolderConfirmListener(this, dialog));
    }
}
