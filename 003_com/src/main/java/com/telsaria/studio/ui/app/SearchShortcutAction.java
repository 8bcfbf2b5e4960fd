/*
 * Alt shortcut whose key code the caller chooses; firing it selects the first tab, index 0, of the
 * search window's tab sheet.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class SearchShortcutAction extends ShortcutAction implements Action.Listener {
    final SearchWindow window;

    public SearchShortcutAction(SearchWindow window, int code) {
        super("Search", code, new int[]{ShortcutAction.ModifierKey.ALT});

        this.window = window;
    }

    @Override
    public void handleAction(Object o, Object o1) {
        window.tabSheet.setSelectedTab(0);
    }
}
