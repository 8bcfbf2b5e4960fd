/*
 * Button listener that passes a click to the owning window's createFolder, which picks a parent
 * and asks for a name.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

class CreateFolderClickListener implements Button.ClickListener {
    final FolderBrowseWindow owner;

    CreateFolderClickListener(FolderBrowseWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.createFolder();
    }
}
