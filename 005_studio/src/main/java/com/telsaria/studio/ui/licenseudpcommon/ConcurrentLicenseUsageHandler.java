/*
 * Reacts to ConcurrentLicenseUsageEvent on one App's EventEngine. It subscribes in init and
 * unsubscribes in stop, and on an event it shows a ConcurrentLicenseUsageWindow naming the
 * reported host.
 */
package com.telsaria.studio.ui.licenseudpcommon;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.ui.app.App;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class ConcurrentLicenseUsageHandler {
    private EventEngine eventEngine;
    private App app;
    private SubscriptionUtils subscriptionUtils;

    public ConcurrentLicenseUsageHandler(EventEngine eventEngine, App app, SubscriptionUtils subscriptionUtils) {
        this.eventEngine = eventEngine;
        this.app = app;
        this.subscriptionUtils = subscriptionUtils;
    }

    @PostConstruct
    public void init() {
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onConcurrentLicenseUsage(ConcurrentLicenseUsageEvent event) {
        // The window appears only when one of these two subscription checks holds; otherwise the
        // event is ignored.
        if (subscriptionUtils.isEntitiesNumberExceeded() || subscriptionUtils.isProjectContainsAdditionalCubaBaseProjects()) {
            new ConcurrentLicenseUsageWindow(app, event.getHostName(), event.getHostAddress()).show();
        }
    }
}
