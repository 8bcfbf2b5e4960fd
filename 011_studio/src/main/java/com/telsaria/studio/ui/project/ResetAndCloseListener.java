/*
 * Clears the browse window's selected path to its nothing-selected message and then closes the
 * window.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

public class ResetAndCloseListener implements Button.ClickListener {
    final WorkspaceBrowseWindow window;

    public ResetAndCloseListener(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Resetting first means the field no longer holds a chosen path after closing.
        this.window.getSelectedField().setValue(window.nothingSelectedMsg);
        window.close();
    }
}
