/*
 * Hands a click on the input dialog's OK button to the dialog's confirm step, which consults its
 * callback.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class ConfirmClickListener implements ClickListener {
    final InputDialog dialog;

    ConfirmClickListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        dialog.confirm();
    }
}
