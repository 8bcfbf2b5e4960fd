/*
 * Click handler that forwards a button press to the browse window's createFolder, which works out
 * the parent folder and asks for a name.
 */
package com.telsaria.studio.ui.repository;

import com.vaadin.ui.Button;

class CreateFolderClickListener implements Button.ClickListener {

    final WorkspaceBrowseWindow window;

    CreateFolderClickListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.createFolder();
    }
}
