/*
 * Ctrl+Shift+H shortcut that selects the tab at index 1 of the search window's tab sheet; the
 * action is its own listener.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class HistoryShortcutAction extends ShortcutAction implements Action.Listener {
    final SearchWindow window;

    public HistoryShortcutAction(SearchWindow window) {
        super("History", ShortcutAction.KeyCode.H, new int[]{ShortcutAction.ModifierKey.CTRL, ModifierKey.SHIFT});

        this.window = window;
    }

    @Override
    public void handleAction(Object o, Object o1) {
        window.tabSheet.setSelectedTab(1);
    }
}
