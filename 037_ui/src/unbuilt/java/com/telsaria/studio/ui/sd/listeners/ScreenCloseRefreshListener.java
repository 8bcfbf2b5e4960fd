/*
 * When a window closes, calls ScreenPanel.setUpdating with false for the panel held by the given
 * owner.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.vaadin.ui.Window;

class ScreenCloseRefreshListener implements Window.CloseListener {
    final ScreenPanelOwner owner;

    ScreenCloseRefreshListener(ScreenPanelOwner owner) {
        this.owner = owner;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        ScreenPanel.setUpdating(owner.panel, false);
    }
}
