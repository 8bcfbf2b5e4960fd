/*
 * Window close listener for an options dialog: when the window closes with no confirmed choice and
 * a listener is set, it reports -1.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Window;

class OptionsDialogCloseListener implements Window.CloseListener {

    private final OptionsDialog dialog;

    OptionsDialogCloseListener(OptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        if (!dialog.confirmed && dialog.listener != null) {
            dialog.listener.onClose(-1);
        }
    }
}
