package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class ShowHistoryAction extends ShortcutAction implements Action.Listener {

    final SearchWindow popup;

    public ShowHistoryAction(SearchWindow popup) {
        super("History", KeyCode.H, new int[]{ModifierKey.CTRL, ModifierKey.SHIFT});
        this.popup = popup;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        // Index 1 is the history tab, added second in initPanel. The tab listener then updates
        // mode and focus.
        popup.tabSheet.setSelectedTab(1);
    }
}
