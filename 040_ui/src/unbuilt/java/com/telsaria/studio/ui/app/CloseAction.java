/*
 * Escape shortcut that hides the search popup view and then asks the popup's host to hide as well.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class CloseAction extends ShortcutAction implements Action.Listener {

    final SearchWindow popup;

    public CloseAction(SearchWindow popup) {
        super("Close", KeyCode.ESCAPE, new int[0]);
        this.popup = popup;
    }

    @Override
    public void handleAction(Object sender, Object target) {
        popup.setPopupVisible(false);

        popup.popupHost.hide();
    }
}
