/*
 * Keeps the bus and app from the constructor so the lifecycle callbacks can subscribe and
 * unsubscribe this same instance, and so the handler can reach the app when it builds a window.
 */
package com.telsaria.studio.ui.license;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.licensecommon.LicenseViolationEvent;
import com.telsaria.studio.ui.app.App;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Opens an InvalidLicenseWindow for every LicenseViolationEvent posted on the bus, between the
 * post-construct registration and the pre-destroy unregistration.
 */
public class InvalidLicenseHandler {

    private EventEngine eventBus;
    private App app;

    public InvalidLicenseHandler(EventEngine eventBus, App app) {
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

    /**
     * Guava delivers events here by the method's single parameter type. The event's close-project
     * flag becomes the window's showNotification argument, which decides whether a license update
     * runs.
     */
    @Subscribe
    public void onLicenseEvent(LicenseViolationEvent event) {
        new InvalidLicenseWindow(app, event.getSubscriptionFileError(), event.getLicenseViolationType(), event.isCloseProject()).show();
   }
}
