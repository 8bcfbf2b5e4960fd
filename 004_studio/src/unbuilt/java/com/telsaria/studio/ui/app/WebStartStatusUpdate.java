package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.WebStartStatusEvent;

/**
 * Enables local links while the server is available. The web-start link also needs a successful
 * probe. A tooltip explains when the server is up but web start doesn't answer.
 */
class WebStartStatusUpdate implements Runnable {
    final WebStartStatusEvent event;
    final ProjectView view;

    WebStartStatusUpdate(final ProjectView view, final WebStartStatusEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        view.webAppUrlLabel.setEnabled(event.isAvailable());
        view.portalUrlLabel.setEnabled(event.isAvailable());

        boolean webStart = view.isWebStartReachable(event.isAvailable());
        view.webStartUrlLabel.setEnabled(webStart);
        view.webStartUrlLabel.setDescription((event.isAvailable() && !webStart)
                ? view.messages.getMessage("ProjectView.webStartDescription") : "");
    }
}
