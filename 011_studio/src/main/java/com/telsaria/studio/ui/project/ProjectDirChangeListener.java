/*
 * Keeps the browse window's path field and its OK and remove buttons in step with the tree's
 * selected directory.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.telsaria.studio.common.FileUtils2;
import com.vaadin.data.Property;

import java.io.File;

class ProjectDirChangeListener implements Property.ValueChangeListener {
    final WorkspaceBrowseWindow window;

    ProjectDirChangeListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The selected value must be a File or null; anything else fails this cast.
        File selectedValue = (File) event.getProperty().getValue();
        if (selectedValue == null) {
            this.window.getSelectedField().setValue(window.nothingSelectedMsg);
            this.window.getOkButton().setEnabled(false);
            this.window.getRemoveFolderBtn().setEnabled(false);
        } else {
            this.window.getSelectedField().setValue(selectedValue.toString());
            // With a selection, both buttons follow one FileUtils2.isUsable result, so they are
            // enabled or disabled together.
            boolean isDirectoryUsable = FileUtils2.isUsable(selectedValue);
            this.window.getOkButton().setEnabled(isDirectoryUsable);
            this.window.getRemoveFolderBtn().setEnabled(isDirectoryUsable);
        }
    }
}
