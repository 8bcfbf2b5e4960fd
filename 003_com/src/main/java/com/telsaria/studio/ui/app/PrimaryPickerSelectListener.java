/*
 * On the browse window's OK click, copies its selected path into javaHomeField of the settings
 * layout that owns the PrimaryPickerAction.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.projectprops.FolderBrowseWindow;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class PrimaryPickerSelectListener implements Button.ClickListener {
    final PrimaryPickerAction owner;
    final FolderBrowseWindow dialog;

    PrimaryPickerSelectListener(PrimaryPickerAction primaryPickerAction, FolderBrowseWindow dialog) {
        this.owner = primaryPickerAction;
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String selectedPath = dialog.getSelectedPath();
        // Null, empty or whitespace-only paths are ignored, so the field keeps its previous value.
        if (StringUtils.isNotBlank(selectedPath)) {
            owner.owner.javaHomeField.setValue(selectedPath);
        }
    }
}
