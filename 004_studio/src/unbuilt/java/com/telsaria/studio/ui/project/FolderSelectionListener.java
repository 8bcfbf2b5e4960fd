/*
 * Updates the directory chooser's path display and its two buttons each time the selected file
 * changes.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.FileUtils;
import com.vaadin.data.Property;

import java.io.File;

class FolderSelectionListener implements Property.ValueChangeListener {

    final DirectoryChooser dialog;
    final BrowseClickListener browseListener;

    FolderSelectionListener(BrowseClickListener browseClickListener, DirectoryChooser directoryChooser) {
        this.browseListener = browseClickListener;
        this.dialog = directoryChooser;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        File value = (File) event.getProperty().getValue();
        if (value == null) {
            dialog.getPathField().setValue("<none>");
            dialog.getSelectButton().setEnabled(false);
            dialog.getProjectButton().setEnabled(false);
        } else {
            dialog.getPathField().setValue(value.toString());
            boolean isProject = FileUtils.isProjectDir(value);
            // Select is enabled only for directories, and the project button only when
            // FileUtils.isProjectDir returns true for the selected file; the two are decided
            // separately.
            dialog.getSelectButton().setEnabled(value.isDirectory());
            dialog.getProjectButton().setEnabled(isProject);
        }
    }
}
