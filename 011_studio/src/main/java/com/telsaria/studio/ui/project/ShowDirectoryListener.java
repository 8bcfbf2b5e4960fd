/*
 * Button listener tied to one workspace browse window, passing each click on to that window with
 * no checks of its own.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

public class ShowDirectoryListener implements Button.ClickListener {
    final WorkspaceBrowseWindow window;

    public ShowDirectoryListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Clicking this button runs removeFolder on the browse window.
        window.removeFolder();
    }
}
