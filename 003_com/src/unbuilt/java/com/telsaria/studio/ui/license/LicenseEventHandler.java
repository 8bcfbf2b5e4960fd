/*
 * Bridges subscription changes from the event bus to the UI. After construction it registers
 * itself on the EventEngine, and before destruction it unregisters. For each
 * SubscriptionChangedEvent it builds and shows a LicenseErrorWindow from the event's status,
 * violation and stop-scripts flag.
 */
package com.telsaria.studio.ui.license;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.license.SubscriptionChangedEvent;
import com.telsaria.studio.ui.app.App;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class LicenseEventHandler {
    private EventEngine eventBus;
    private App app;

    public LicenseEventHandler(EventEngine eventBus, App app) {
        this.eventBus = eventBus;
        this.app = app;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onLicenseEvent(SubscriptionChangedEvent event) {
        // Showing the window needs a current UI, so the event must be delivered on a thread where
        // one is set.
        new LicenseErrorWindow(app, event.getStatus(), event.getViolation(), event.isStopScripts()).show();
    }
}
