/*
 * Default selection listener attached by the window: it puts the selected File's path into the
 * disabled path field and enables OK and remove according to that selection.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.StudioFiles;
import com.vaadin.data.Property;

import java.io.File;

class TreeSelectionListener implements Property.ValueChangeListener {
    final FolderBrowseWindow owner;

    TreeSelectionListener(FolderBrowseWindow owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        File selected = (File) event.getProperty().getValue();
        // A cleared selection restores the nothing-selected text and disables both buttons, so OK
        // cannot return a path that is no longer selected.
        if (selected == null) {
            this.owner.selectedPathField.setValue(owner.nothingSelectedText);
            this.owner.okButton.setEnabled(false);
            this.owner.removeFolderButton.setEnabled(false);
        } else {
            this.owner.selectedPathField.setValue(selected.toString());
            boolean canDelete = StudioFiles.isFolderEmpty(selected);
            // OK needs a directory. Removal depends separately on StudioFiles.isFolderEmpty: only an
            // empty folder can be removed.
            this.owner.okButton.setEnabled(selected.isDirectory());
            this.owner.removeFolderButton.setEnabled(canDelete);
        }
    }
}
