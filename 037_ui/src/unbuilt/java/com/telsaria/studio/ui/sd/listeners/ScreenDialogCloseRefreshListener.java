/*
 * When a dialog window closes, calls ScreenPanel.setUpdating with false for the panel held by the
 * given owner.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.vaadin.ui.Window;

class ScreenDialogCloseRefreshListener implements Window.CloseListener {
    final ScreenDialogOwner owner;

    ScreenDialogCloseRefreshListener(ScreenDialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        ScreenPanel.setUpdating(owner.panel, false);
    }
}
