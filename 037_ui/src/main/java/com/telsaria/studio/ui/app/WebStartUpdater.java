/*
 * Applies a running-state change to the view's URL labels and small links. The app, portal and
 * polymer entries are enabled exactly when the state is running. The web start entries are enabled
 * only when view.isWebStartAvailable returns true for that running flag.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.RunningStateChangeEvent;

class WebStartUpdater implements Runnable {

    final RunningStateChangeEvent webStartState;
    final ProjectView view;

    WebStartUpdater(ProjectView view, RunningStateChangeEvent webStartState) {
        this.view = view;
        this.webStartState = webStartState;
    }

    @Override
    public void run() {
        view.appUrlLab.setEnabled(webStartState.isRunning());
        view.smallAppUrlLink.setEnabled(webStartState.isRunning());
        view.portalUrlLab.setEnabled(webStartState.isRunning());
        view.smallPortalUrlLink.setEnabled(webStartState.isRunning());
        view.polymerUrlLab.setEnabled(webStartState.isRunning());
        view.smallPolymerUrlLink.setEnabled(webStartState.isRunning());
        // When the server runs but web start is not available, both web start entries get the
        // localized webStartDescription as their description; in every other case the description
        // is cleared to an empty string.
        boolean webStart = view.isWebStartAvailable(webStartState.isRunning());
        view.wsUrlLab.setEnabled(webStart);
        view.wsUrlLab.setDescription(webStartState.isRunning() && !webStart ?
                view.msg.get("ProjectView.webStartDescription") : "");

        view.smallWsUrlLink.setEnabled(webStart);
        view.smallWsUrlLink.setDescription(webStartState.isRunning() && !webStart ?
                view.msg.get("ProjectView.webStartDescription") : "");
    }
}
