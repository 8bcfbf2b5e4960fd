/*
 * Click handler that forwards a button press to the browse window's removeFolder, which asks for
 * confirmation before deleting the selected folder.
 */
package com.telsaria.studio.ui.repository;

import com.vaadin.ui.Button;

class RemoveFolderClickListener implements Button.ClickListener {

    final WorkspaceBrowseWindow window;

    RemoveFolderClickListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.removeFolder();
    }
}
