/*
 * Copies the chooser's selected path into the window's path field when the confirm button is
 * clicked; a null or empty selection leaves the field unchanged.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.vaadin.ui.Button;

class FolderConfirmListener implements Button.ClickListener {

    final DirectoryChooser dialog;
    final BrowseClickListener browseListener;

    FolderConfirmListener(BrowseClickListener browseClickListener, DirectoryChooser directoryChooser) {
        this.browseListener = browseClickListener;
        this.dialog = directoryChooser;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String path = dialog.getSelectedPath();
        if (!Strings.isNullOrEmpty(path)) {
            // Raising updateDepth marks the setValue below as programmatic, and clearing
            // derivePath records that the path was chosen rather than derived.
            browseListener.window.updateDepth++;
            browseListener.window.derivePath = false;
            browseListener.window.pathField.setValue(path);
            browseListener.window.updateDepth--;
        }
    }
}
