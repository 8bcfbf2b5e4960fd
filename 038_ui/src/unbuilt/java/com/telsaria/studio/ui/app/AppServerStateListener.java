/*
 * Forwards app server start and stop events to the owning ToolsPanel, which refreshes its server
 * state display on either event.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.server.AppServerListener;

class AppServerStateListener implements AppServerListener {
    final ToolsPanel owner;

    AppServerStateListener(ToolsPanel method) {
        this.owner = method;
    }

    @Override
    public void onStarted() {
        this.owner.updateServerState();
    }

    @Override
    public void onStopped() {
        this.owner.updateServerState();
    }
}
