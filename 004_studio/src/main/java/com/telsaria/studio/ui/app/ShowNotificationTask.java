/*
 * Runnable that shows a prepared notification on Page.getCurrent(), the page bound to whichever
 * thread runs it.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.Page;
import com.vaadin.ui.Notification;

class ShowNotificationTask implements Runnable {

    final Notification notification;
    final App app;

    ShowNotificationTask(App app, Notification notification) {
        this.app = app;
        this.notification = notification;
    }

    @Override
    public void run() {
        notification.show(Page.getCurrent());
    }
}
