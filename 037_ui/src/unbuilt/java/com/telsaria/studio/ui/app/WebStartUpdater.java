package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ServerStateEvent;

/**
 * The web, portal and polymer links follow the running flag directly. Web Start also depends on
 * isWebStartAvailable.
 */
class WebStartUpdater implements Runnable {

    final ServerStateEvent webStartState;
    final ProjectView view;

    WebStartUpdater(ProjectView view, ServerStateEvent webStartState) {
        this.view = view;
        this.webStartState = webStartState;
    }

    @Override
    public void run() {
        view.webAppUrl.setEnabled(webStartState.isRunning());
        view.webIcon.setEnabled(webStartState.isRunning());
        view.portalUrl.setEnabled(webStartState.isRunning());
        view.portalIcon.setEnabled(webStartState.isRunning());
        view.polymerUrl.setEnabled(webStartState.isRunning());
        view.polymerIcon.setEnabled(webStartState.isRunning());
        boolean webStart = view.isWebStartAvailable(webStartState.isRunning());
        view.webStartUrl.setEnabled(webStart);
        // The tooltip explains the disabled link only when the server runs but Web Start is
        // unavailable. Otherwise it is cleared to an empty string.
        view.webStartUrl.setDescription(webStartState.isRunning() && !webStart ?
                view.messages.getMessage("ProjectView.webStartDescription") : "");

        view.desktopIcon.setEnabled(webStart);
        view.desktopIcon.setDescription(webStartState.isRunning() && !webStart ?
                view.messages.getMessage("ProjectView.webStartDescription") : "");
    }
}
