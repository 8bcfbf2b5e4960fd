/*
 * Listens on the event engine for license violation events and answers each one by showing an
 * InvalidLicenseWindow built from the event's file error, violation type and close-project flag.
 * It registers after construction and unregisters before destruction.
 */
package com.telsaria.studio.ui.license;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.licensecommon.LicenseViolationEvent;
import com.telsaria.studio.ui.app.App;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class LicenseViolationEventHandler {

    private EventEngine eventEngine;
    private App app;

    public LicenseViolationEventHandler(EventEngine eventEngine, App app) {
        this.eventEngine = eventEngine;
        this.app = app;
    }

    @PostConstruct
    public void init(){
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop(){
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onLicenseViolation(LicenseViolationEvent e){
        new InvalidLicenseWindow(app, e.getSubscriptionFileError(), e.getLicenseViolationType(), e.isCloseProject()).show();
    }
}
