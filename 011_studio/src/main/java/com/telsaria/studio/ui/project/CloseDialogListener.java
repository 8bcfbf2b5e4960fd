/*
 * Reloads the workspace browse window's directory tree when its button is clicked; the window
 * stays open and nothing else changes.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

public class CloseDialogListener implements Button.ClickListener {
    final WorkspaceBrowseWindow window;

    public CloseDialogListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.refreshTree();
    }
}
