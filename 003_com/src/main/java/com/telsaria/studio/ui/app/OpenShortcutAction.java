/*
 * Enter shortcut, with no modifiers, that opens the window's current item only while the window is
 * in HISTORY mode; in any other mode, Enter is ignored here.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

class OpenShortcutAction extends ShortcutAction implements Action.Listener {
    final SearchWindow window;

    public OpenShortcutAction(SearchWindow window) {
        super("Open", ShortcutAction.KeyCode.ENTER, new int[0]);

        this.window = window;
    }

    @Override
    public void handleAction(Object o, Object o1) {
        if (window.mode == SearchWindow.Mode.HISTORY) {
            window.openItem();
        }
    }
}
