/*
 * Enables the client entries of the view according to whether the server is running. The web,
 * portal and polymer links and buttons follow the running flag directly. The desktop entries
 * depend on view.isWebStartAvailable.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ServerStatusEvent;

class WebStartButtonsUpdater implements Runnable {
    final ProjectView view;
    final ServerStatusEvent state;

    WebStartButtonsUpdater(ProjectView view, ServerStatusEvent state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void run() {
        view.webLink.setEnabled(state.isRunning());
        view.webButton.setEnabled(state.isRunning());
        view.portalLink.setEnabled(state.isRunning());
        view.portalButton.setEnabled(state.isRunning());
        view.polymerLink.setEnabled(state.isRunning());
        view.polymerButton.setEnabled(state.isRunning());

        // An explanatory tooltip appears only when the server runs but web start is unavailable.
        // In every other case it is cleared to an empty string.
        boolean webStartEnabled = view.isWebStartAvailable((state.isRunning()));
        view.desktopLink.setEnabled(webStartEnabled);
        view.desktopLink.setDescription(state.isRunning() && !webStartEnabled ? view.messages.getMessage("ProjectView.webStartDescription") : "");
        view.desktopButton.setEnabled(webStartEnabled);
        view.desktopButton.setDescription(state.isRunning() && !webStartEnabled ? view.messages.getMessage("ProjectView.webStartDescription") : "");
    }
}
