/*
 * Reacts to a project settings change by checking names in the change set and refreshing only the
 * matching parts of the view. Each label pair's visibility follows the project's current flag. A
 * URL is rebuilt only when its section is shown, so a hidden section keeps its previous text.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.EntityListenerHistoryAction;

class ProjectSettingsUpdate implements Runnable {
    final EntityListenerHistoryAction event;
    final ProjectView view;

    ProjectSettingsUpdate(final ProjectView view, final EntityListenerHistoryAction event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (event.getChanges().contains("desktopClient")) {
            view.webStartLabel.setVisible(view.project.isDesktopClient());
            view.webStartUrlLabel.setVisible(view.project.isDesktopClient());
            if (view.project.isDesktopClient()) {
                view.updateWebStartUrl();
            }
        }
        if (event.getChanges().contains("portal")) {
            view.portalLabel.setVisible(view.project.isPortal());
            view.portalUrlLabel.setVisible(view.project.isPortal());
            if (view.project.isPortal()) {
                view.updatePortalUrl();
            }
        }
        // A port change affects every local link, so all three are rebuilt whatever their
        // visibility. The cloud URL does not use the local port and is left as it is.
        if (event.getChanges().contains("tomcatPort")) {
            view.updateWebAppUrl();
            view.updatePortalUrl();
            view.updateWebStartUrl();
        }
        if (event.getChanges().contains("jelastic")) {
            view.cloudLabel.setVisible(view.project.isCloud());
            view.cloudUrlLabel.setVisible(view.project.isCloud());
            if (view.project.isCloud()) {
                view.updateCloudUrl();
            }
        }
    }
}
