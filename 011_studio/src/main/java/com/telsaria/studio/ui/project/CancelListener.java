/*
 * Closes the workspace browse window on a button click, with no other change to the window's
 * fields or selection.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

class CancelListener implements Button.ClickListener {
    final WorkspaceBrowseWindow window;

    CancelListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.close();
    }
}
