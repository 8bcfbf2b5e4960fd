/*
 * Forwards each click of the button it is attached to into the given folder browser window's
 * createFolder call, with no handling of its own.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

public class CreateFolderClickListener implements Button.ClickListener {
    final WorkspaceBrowseWindow window;

    public CreateFolderClickListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.createFolder();
    }
}
