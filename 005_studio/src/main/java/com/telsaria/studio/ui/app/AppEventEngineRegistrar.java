/*
 * Subscribes the App to the event engine on construction, so its @Subscribe handlers onException
 * and onNotification can receive posted events, and unsubscribes it when the owning container runs
 * @PreDestroy.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;

import javax.annotation.PreDestroy;

public class AppEventEngineRegistrar {
    private App app;
    private EventEngine eventEngine;

    public AppEventEngineRegistrar(App app, EventEngine eventEngine) {
        this.app = app;
        this.eventEngine = eventEngine;

        eventEngine.register(app);
    }

    @PreDestroy
    public void unregister() {
        eventEngine.unregister(app);
    }
}
