/*
 * Remove button listener that asks the owner to confirm deletion of the folder selected in its
 * tree.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

class RemoveFolderClickListener implements Button.ClickListener {
    final FolderBrowseWindow owner;

    RemoveFolderClickListener(FolderBrowseWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.deleteFolder();
    }
}
