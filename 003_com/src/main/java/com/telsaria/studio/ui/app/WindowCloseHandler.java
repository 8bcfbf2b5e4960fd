/*
 * When the dialog's window closes, reports -1 to the dialog's listener, unless the dialog is
 * marked confirmed or has no listener.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Window;

class WindowCloseHandler implements Window.CloseListener {
    final OptionsDialog owner;

    WindowCloseHandler(OptionsDialog optionDialog) {
        this.owner = optionDialog;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        if (!owner.confirmed) {
            if (owner.listener != null) {
                owner.listener.onClose(-1);
            }
        }
    }
}
