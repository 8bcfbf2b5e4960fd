package com.telsaria.studio.ui.license;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.license.LicenseEvent;
import com.telsaria.studio.ui.app.App;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Opens an InvalidLicenseWindow for every LicenseEvent posted on the bus, between the
 * post-construct registration and the pre-destroy unregistration.
 */
public class InvalidLicenseHandler {

    private EventBus eventBus;
    private App app;

    public InvalidLicenseHandler(EventBus eventBus, App app) {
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
    public void onLicenseEvent(LicenseEvent event) {
        // show() attaches to UI.getCurrent(), so the event must be delivered on a thread with a
        // current Vaadin UI.
        new InvalidLicenseWindow(app, event.getStatus(), event.getProblem(), event.isShowNotification()).show();
   }
}
