package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class CloseShortcutAction extends ShortcutAction implements Action.Listener {
    final SearchWindow window;

    public CloseShortcutAction(SearchWindow window) {
        super("Close", ShortcutAction.KeyCode.ESCAPE, new int[0]);

        this.window = window;
    }

    @Override
    public void handleAction(Object o, Object o1) {
        // Escape hides the popup first, then gives the focus back to the page container.
        window.setPopupVisible(false);
        window.pageContainer.defaultFocus();
    }
}
