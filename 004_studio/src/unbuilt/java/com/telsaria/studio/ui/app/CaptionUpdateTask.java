/*
 * Runnable that renames the main-menu tab of a NavigatorView to match a lock event. It uses the
 * "Navigator.other" message while the event reports locked and "Navigator.mainMenu" otherwise.
 * Nothing changes when the menu navigator is not a tab of the accordion.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.AppLockEvent;
import com.vaadin.ui.TabSheet;

class CaptionUpdateTask implements Runnable {
    final AppLockEvent event;
    final NavigatorView view;

    CaptionUpdateTask(NavigatorView view, AppLockEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        TabSheet.Tab tab = view.accordion.getTab(view.menuNavigator);
        if (tab != null)
            tab.setCaption(event.isLocked() ? view.messages.getMessage("Navigator.other") : view.messages.getMessage("Navigator.mainMenu"));
    }
}
