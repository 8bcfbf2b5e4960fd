/*
 * Applies a web start availability event to the view's controls. The six tool buttons follow
 * availability directly, while the web start button and menu item follow view.isWebStartAllowed
 * for that availability. When web start is available but not allowed, both get the
 * webStartDescription message as their tooltip; in every other case their description is set to an
 * empty string.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.WebStartStatus;

class WebStartButtonsUpdater implements Runnable {

    final ProjectView view;
    final WebStartStatus webStartStatus;

    WebStartButtonsUpdater(ProjectView view, WebStartStatus webStartStatus) {
        this.view = view;
        this.webStartStatus = webStartStatus;
    }

    @Override
    public void run() {
        view.toolButton1.setEnabled(webStartStatus.isAvailable());
        view.toolButton2.setEnabled(webStartStatus.isAvailable());
        view.toolButton3.setEnabled(webStartStatus.isAvailable());
        view.toolButton4.setEnabled(webStartStatus.isAvailable());
        view.toolButton5.setEnabled(webStartStatus.isAvailable());
        view.toolButton6.setEnabled(webStartStatus.isAvailable());

        boolean webStartAllowed = view.isWebStartAllowed(webStartStatus.isAvailable());
        view.webStartButton.setEnabled(webStartAllowed);
        view.webStartButton.setDescription(webStartStatus.isAvailable() && !webStartAllowed ? view.messages.getMessage("ProjectView.webStartDescription") : "");
        view.webStartMenuItem.setEnabled(webStartAllowed);
        view.webStartMenuItem.setDescription(webStartStatus.isAvailable() && !webStartAllowed ? view.messages.getMessage("ProjectView.webStartDescription") : "");
    }
}
