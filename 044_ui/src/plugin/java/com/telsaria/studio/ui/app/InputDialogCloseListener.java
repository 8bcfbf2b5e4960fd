/*
 * Button click listener that closes the input dialog it was built for; the click event is ignored.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class InputDialogCloseListener implements Button.ClickListener {
    final InputDialog dialog;

    InputDialogCloseListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        dialog.close();
    }
}
