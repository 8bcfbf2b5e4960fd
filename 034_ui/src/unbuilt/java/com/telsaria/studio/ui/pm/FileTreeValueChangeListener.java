/*
 * Mirrors the tree selection into the trial path field, showing the placeholder when nothing is
 * selected, and sets whether OK is enabled.
 */
package com.telsaria.studio.ui.pm;

import com.vaadin.data.Property;

import java.io.File;

class FileTreeValueChangeListener implements Property.ValueChangeListener {
    final BaseProjectSelectionWindow window;

    FileTreeValueChangeListener(BaseProjectSelectionWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        File selectedFile = (File) event.getProperty().getValue();
        if (selectedFile == null) {
            window.trialPathField.setValue(window.nothingSelected);
            window.okBtn.setEnabled(!window.trialSelected);
        } else {
            window.trialPathField.setValue(selectedFile.toString());
            // In trial mode only a regular file enables OK, so a selected directory disables it;
            // in coordinates mode OK stays enabled.
            window.okBtn.setEnabled(selectedFile.isFile() || !window.trialSelected);
        }
    }
}
