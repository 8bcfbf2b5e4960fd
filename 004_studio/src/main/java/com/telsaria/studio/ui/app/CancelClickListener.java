/*
 * Closes the given input dialog when its cancel button, or the Escape shortcut bound to that
 * button, is clicked.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class CancelClickListener implements ClickListener {
    final InputDialog dialog;

    CancelClickListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        dialog.close();
    }
}
