/*
 * OK button handler for InputDialog: it calls confirm(), which closes the dialog only when the
 * callback accepts the value.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class InputDialogConfirmListener implements Button.ClickListener {
    final InputDialog dialog;

    InputDialogConfirmListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.confirm();
    }
}
