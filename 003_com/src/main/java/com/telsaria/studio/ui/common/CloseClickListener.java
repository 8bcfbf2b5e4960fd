/*
 * Button listener that closes the given editor on click, with no validation or commit step.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class CloseClickListener implements Button.ClickListener {
    final AbstractEditor dialog;

    CloseClickListener(AbstractEditor dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        dialog.close();
    }
}
