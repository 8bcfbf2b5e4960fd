/*
 * Cancel button handler for InputDialog: it closes the dialog without calling the confirm
 * callback, so the typed text is dropped.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class InputDialogCancelListener implements Button.ClickListener {
    final InputDialog dialog;

    InputDialogCancelListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.close();
    }
}
