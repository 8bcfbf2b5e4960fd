/*
 * Button handler that closes the dialog and then tells its listener, if one is set, that the user
 * chose to continue.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;

import com.vaadin.ui.Button;

public class ContinueClickListener implements Button.ClickListener {
    final UnappliedScriptsDialog dialog;

    public ContinueClickListener(UnappliedScriptsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The dialog is closed first, so it is already gone when the listener runs.
        dialog.close();
        if (dialog.listener != null)
            dialog.listener.onContinue();
        // Clearing the field makes the callback fire at most once for each listener that is set; a
        // second click finds null and does nothing.
        dialog.listener = null;
    }
}
