/*
 * Button click listener for one choice of an options dialog; it confirms the dialog with the
 * choice index fixed at construction.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class OptionsDialogButtonListener implements Button.ClickListener {

    private final int result;
    private final OptionsDialog dialog;

    OptionsDialogButtonListener(OptionsDialog dialog, int result) {
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        dialog.confirm(result);
    }
}
