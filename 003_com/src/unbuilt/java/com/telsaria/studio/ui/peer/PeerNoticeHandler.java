/*
 * Bridges peer discovery to the UI. It registers with the App's EventEngine after construction,
 * unregisters before destruction, and opens a modal notice when a PeerAddress event arrives.
 */
package com.telsaria.studio.ui.peer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.ui.app.App;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Shows a PeerNoticeWindow for each PeerAddress posted on this App's EventEngine.
 */
public class PeerNoticeHandler {
    private EventEngine eventBus;

    private App app;

    private ProjectValidator userRights;

    public PeerNoticeHandler(EventEngine eventBus, App app, ProjectValidator userRights) {
        this.eventBus = eventBus;
        this.app = app;
        this.userRights = userRights;
    }

    @PostConstruct
    public void register() {
        // Must run before any PeerAddress is posted, or the event misses this handler.
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onPeerInfo(PeerAddress address) {
        // The notice appears only for licensed or trial users; otherwise the event is dropped.
        if (userRights.isLicensed() || userRights.isTrial()) {
            new PeerNoticeWindow(app, address.getHostName(), address.getHostAddress()).show();
        }
    }
}
