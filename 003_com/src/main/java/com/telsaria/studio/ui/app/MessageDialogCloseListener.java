/*
 * OK button handler for MessageDialog: it closes the dialog it was created for, which has no other
 * result.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class MessageDialogCloseListener implements Button.ClickListener {
    final MessageDialog dialog;

    MessageDialogCloseListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.close();
    }
}
