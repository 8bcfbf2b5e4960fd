/*
 * Public selection listener that copies the tree's selected File into the owner's path field and
 * sets the button states, like the window's default listener but with caller-chosen text for an
 * empty selection; setSelectionListener can install it in place of the default.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.StudioFiles;
import com.vaadin.data.Property;

import java.io.File;

import javax.annotation.Nullable;

public class SelectionUpdateListener implements Property.ValueChangeListener {
    private FolderBrowseWindow owner;
    @Nullable
    private String nullText;

    public SelectionUpdateListener(FolderBrowseWindow owner, @Nullable String nullText) {
        this.owner = owner;
        this.nullText = nullText;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        File selected = (File) event.getProperty().getValue();
        // With nothing selected, OK and remove are both disabled and the field shows nullText,
        // which may itself be null.
        if (selected == null) {
            this.owner.getSelectedPathField().setValue(nullText);
            this.owner.getOkButton().setEnabled(false);
            this.owner.getRemoveFolderButton().setEnabled(false);
        } else {
            this.owner.getSelectedPathField().setValue(selected.toString());
            // Removal needs an empty folder, while OK needs only a directory, so the two buttons
            // can differ.
            boolean canDelete = StudioFiles.isFolderEmpty(selected);
            this.owner.getOkButton().setEnabled(selected.isDirectory());
            this.owner.getRemoveFolderButton().setEnabled(canDelete);
        }
    }
}
