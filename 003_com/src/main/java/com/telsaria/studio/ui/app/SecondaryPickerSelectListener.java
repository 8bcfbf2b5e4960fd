/*
 * When OK is clicked in the browse window, writes its selected path into gradlePathField of the
 * settings layout that owns the SecondaryPickerAction.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.projectprops.FolderBrowseWindow;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class SecondaryPickerSelectListener implements Button.ClickListener {
    final SecondaryPickerAction owner;
    final FolderBrowseWindow dialog;

    SecondaryPickerSelectListener(SecondaryPickerAction secondaryPickerAction, FolderBrowseWindow dialog) {
        this.owner = secondaryPickerAction;
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String selectedPath = dialog.getSelectedPath();
        // A null, empty or whitespace-only path leaves the field's previous value unchanged.
        if (StringUtils.isNotBlank(selectedPath)) {
            owner.owner.gradlePathField.setValue(selectedPath);
        }
    }
}
