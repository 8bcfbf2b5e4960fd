/*
 * Ties the app's event subscription to this bean's lifetime: the constructor registers the app
 * with the engine, and the @PreDestroy method unregisters it.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;

import javax.annotation.PreDestroy;

public class AppBackendBinding {
    private App app;
    private EventEngine backend;

    public AppBackendBinding(App app, EventEngine backend) {
        this.app = app;
        this.backend = backend;
        backend.register(app);
    }

    @PreDestroy
    public void unbind() {
        backend.unregister(app);
    }
}
