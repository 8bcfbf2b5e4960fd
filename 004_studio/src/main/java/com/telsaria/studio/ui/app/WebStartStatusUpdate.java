/*
 * Applies a running-state change to the view's URL labels. The app and portal links follow the
 * running flag, while the web start link is enabled only when the view reports web start as
 * available.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.RunningStateChangeEvent;

class WebStartStatusUpdate implements Runnable {
    final RunningStateChangeEvent event;
    final ProjectView view;

    WebStartStatusUpdate(final ProjectView view, final RunningStateChangeEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        view.appUrlLab.setEnabled(event.isRunning());
        view.portalUrlLab.setEnabled(event.isRunning());

        boolean webStart = view.isWebStartAvailable(event.isRunning());
        view.wsUrlLab.setEnabled(webStart);
        // The hint appears only while running with web start unavailable; in every other case it
        // is cleared.
        view.wsUrlLab.setDescription((event.isRunning() && !webStart)
                ? view.msg.get("ProjectView.webStartDescription") : "");
    }
}
