/*
 * Applies a client-availability event to the view's launch links. The web, portal and polymer
 * labels and icons follow the enabled flag directly, while the web-start label and desktop icon
 * follow isWebstartReachable.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ClientAvailabilityEvent;

class ButtonStateUpdater implements Runnable {
    final ClientAvailabilityEvent event;
    final ProjectView view;

    ButtonStateUpdater(ProjectView view, ClientAvailabilityEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        this.view.webUrlLabel.setEnabled(this.event.isEnabled());
        this.view.webAppIcon.setEnabled(this.event.isEnabled());
        this.view.portalUrlLabel.setEnabled(this.event.isEnabled());
        this.view.portalIcon.setEnabled(this.event.isEnabled());
        this.view.polymerUrlLabel.setEnabled(this.event.isEnabled());
        this.view.polymerIcon.setEnabled(this.event.isEnabled());
        boolean reachable = this.view.isWebstartReachable(this.event.isEnabled());
        this.view.webStartUrlLabel.setEnabled(reachable);
        // A tooltip appears only when clients are enabled but web start is unreachable, as with
        // enabled=true and reachable=false. In every other case it is cleared to an empty string.
        this.view.webStartUrlLabel.setDescription(this.event.isEnabled() && !reachable ? this.view.messages.getMessage("ProjectView.webStartDescription") : "");
        this.view.desktopIcon.setEnabled(reachable);
        this.view.desktopIcon.setDescription(this.event.isEnabled() && !reachable ? this.view.messages.getMessage("ProjectView.webStartDescription") : "");
    }
}
