/*
 * Button handler that closes the given dialog on click, without calling or clearing the dialog's
 * listener, so neither the continue nor the update callback runs.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;

import com.vaadin.ui.Button;

class CancelClickListener implements Button.ClickListener {
    final UnappliedScriptsDialog dialog;

    CancelClickListener(UnappliedScriptsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.close();
    }
}
