package com.telsaria.studio.ui.common.events;

import com.telsaria.studio.ui.AbstractPage;

/**
 * Posted after a page has applied its changes and shown the "done" notification, so that the
 * navigators can update their buttons for that page.
 */
public class ApplyNotificationEvent {

    private final AbstractPage page;

    public ApplyNotificationEvent(AbstractPage page) {
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }
}
