/*
 * Cancel listener that sets the path text back to the nothing-selected message before closing, so
 * getSelectedPath no longer returns the last tree selection.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

class FolderBrowseCancelListener implements Button.ClickListener {
    final FolderBrowseWindow owner;

    FolderBrowseCancelListener(FolderBrowseWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.selectedPathField.setValue(owner.nothingSelectedText);
        owner.close();
    }
}
