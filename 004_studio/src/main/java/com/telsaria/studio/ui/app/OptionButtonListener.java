/*
 * Forwards a click on one dialog button, with that button's position fixed at creation, to
 * OptionDialog.onButtonClicked, which may close the dialog and then notifies its listener.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class OptionButtonListener implements Button.ClickListener {

    final int index;
    final OptionDialog dialog;

    OptionButtonListener(OptionDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.onButtonClicked(index);
    }
}
