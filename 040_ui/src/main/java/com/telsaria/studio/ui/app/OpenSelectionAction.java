/*
 * Enter shortcut for the search popup: while the popup is in history mode, it asks the popup to
 * open the chosen item; otherwise Enter does nothing here.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class OpenSelectionAction extends ShortcutAction implements Action.Listener {

    final SearchWindow popup;

    public OpenSelectionAction(SearchWindow popup) {
        super("Open", KeyCode.ENTER, new int[0]);
        this.popup = popup;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        if (popup.mode == SearchWindow.Mode.HISTORY) {
            popup.openItem();
        }
    }
}
