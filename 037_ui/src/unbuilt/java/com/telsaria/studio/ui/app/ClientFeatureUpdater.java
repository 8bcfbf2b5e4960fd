/*
 * Updates the project view for each changed property named in a project change event. For the
 * desktop client, portal, polymer client and cloud flags, the matching label, URL and icon are
 * shown or hidden from the project's current value, and the URL is rebuilt only when that feature
 * is on. Each property is checked separately, so one event can run several blocks. A port change
 * rebuilds the URLs, and a main database change may refresh the HSQL status label.
 */
package com.telsaria.studio.ui.app;

import java.util.Objects;

import com.telsaria.studio.common.event.ProjectChangedEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

class ClientFeatureUpdater implements Runnable {

    final ProjectChangedEvent state;
    final ProjectView view;

    ClientFeatureUpdater(ProjectView view, ProjectChangedEvent state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void run() {
        if (state.getChanges().isChanged("desktopClient")) {
            view.webStartLabel.setVisible(view.project.isDesktopClient());
            view.webStartUrl.setVisible(view.project.isDesktopClient());
            view.desktopIcon.setVisible(view.project.isDesktopClient());
            if (view.project.isDesktopClient()) {
                view.updateWebStartUrl();
            }
        }

        if (state.getChanges().isChanged("portal")) {
            view.portalLabel.setVisible(view.project.isPortal());
            view.portalUrl.setVisible(view.project.isPortal());
            view.portalIcon.setVisible(view.project.isPortal());
            if (view.project.isPortal()) {
                view.updatePortalUrl();
            }
        }

        if (state.getChanges().isChanged("polymerClient")) {
            view.polymerLabel.setVisible(view.project.isPolymerClient());
            view.polymerUrl.setVisible(view.project.isPolymerClient());
            view.polymerIcon.setVisible(view.project.isPolymerClient());
            if (view.project.isPolymerClient()) {
                view.updatePolymerUrl();
            }
        }

        // A new port changes every local URL, so the web app, portal, polymer and web start URLs
        // are rebuilt whether or not their features are visible; the cloud URL is not rebuilt
        // here.
        if (state.getChanges().isChanged("tomcatPort")) {
            view.updateWebAppUrl();
            view.updatePortalUrl();
            view.updatePolymerUrl();
            view.updateWebStartUrl();
        }

        if (state.getChanges().isChanged("jelastic")) {
            view.cloudLabel.setVisible(view.project.isCloud());
            view.cloudUrl.setVisible(view.project.isCloud());
            view.cloudIcon.setVisible(view.project.isCloud());
            if (view.project.isCloud()) {
                view.updateCloudUrl();
            }
        }

        if (state.getChanges().isChanged("mainDbProperties")) {
            // Both values are cast to DbProperties; a null old value skips the status update.
            DbProperties oldValue = (DbProperties) state.getChanges().getOldValue("mainDbProperties");
            DbProperties newValue = (DbProperties) state.getChanges().getNewValue("mainDbProperties");

            // the HSQL status only changes when the host of an HSQL database changes
            if (oldValue != null
                    && newValue.getType() == DbType.HSQL
                    && Objects.equals(oldValue.getType(), newValue.getType())
                    && !Objects.equals(oldValue.getHost(), newValue.getHost())) {
                // Example: an HSQL database moved from one host to another refreshes this label,
                // while switching from another type to HSQL does not. The text is the localized
                // hsqlStatus message filled with the port the status service reports for the
                // project's main database.
                view.hsqlStatusLabel.setValue(view.messages.getMessage("ProjectView.hsqlStatus",
                        view.dbStatusService.getPort(view.project.getMainDbProperties())));
            }
        }
    }
}
