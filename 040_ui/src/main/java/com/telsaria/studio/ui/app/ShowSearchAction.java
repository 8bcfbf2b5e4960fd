/*
 * Alt plus a caller-chosen key code selects the search popup's first tab.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class ShowSearchAction extends ShortcutAction implements Action.Listener {

    final SearchWindow popup;

    /**
     * SearchWindow registers two instances of this action, passing key codes 191 and 111, so
     * either slash key works.
     */
    public ShowSearchAction(SearchWindow popup, int key) {
        super("Search", key, new int[] { ModifierKey.ALT });
        this.popup = popup;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        // Index 0 is the search tab, added first in initPanel.
        popup.tabSheet.setSelectedTab(0);
    }
}
