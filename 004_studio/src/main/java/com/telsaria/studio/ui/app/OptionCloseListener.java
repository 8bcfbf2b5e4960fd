/*
 * Reports a window close that did not come from a button click as option -1; onButtonClicked sets
 * the closing flag so that this report is suppressed.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Window;

class OptionCloseListener implements Window.CloseListener {

    final OptionDialog dialog;

    OptionCloseListener(OptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        if ((!dialog.closing) && (dialog.listener != null)) {
            dialog.listener.onClose(-1);
        }
    }
}
