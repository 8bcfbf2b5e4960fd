/*
 * Button click listener that calls confirm on its input dialog; the click event itself is not
 * read.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class InputDialogConfirmListener implements Button.ClickListener {

    final InputDialog dialog;

    InputDialogConfirmListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        dialog.confirm();
    }
}
