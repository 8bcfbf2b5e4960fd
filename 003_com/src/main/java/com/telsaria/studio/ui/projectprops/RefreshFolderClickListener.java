/*
 * Refresh button listener that rebuilds the owner's folder tree from the current filesystem roots.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

class RefreshFolderClickListener implements Button.ClickListener {
    final FolderBrowseWindow owner;

    RefreshFolderClickListener(FolderBrowseWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.refreshTree();
    }
}
