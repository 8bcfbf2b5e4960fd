/*
 * Reacts to a project properties change by updating the client entries of the view, one
 * independent check per changed property. For desktopClient, portal, polymerClient and jelastic,
 * the caption, link and button are shown or hidden according to the project's current flag, not
 * the event's values. The link is refreshed only when the entries become visible. A tomcatPort
 * change refreshes the web, portal, polymer and desktop links, because they all depend on the
 * port.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ProjectPropertiesChangedEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import java.util.Objects;

class ClientVisibilityUpdater implements Runnable {
    final ProjectView view;
    final ProjectPropertiesChangedEvent settings;

    ClientVisibilityUpdater(ProjectView view, ProjectPropertiesChangedEvent settings) {
        this.view = view;
        this.settings = settings;
    }

    @Override
    public void run() {
        // Several properties can change in one event, so this block and the later ones can all run
        // in one pass.
        if (settings.getChanges().isChanged("desktopClient")) {
            view.desktopCaption.setVisible(view.project.isDesktopClient());
            view.desktopLink.setVisible(view.project.isDesktopClient());
            view.desktopButton.setVisible(view.project.isDesktopClient());
            if (view.project.isDesktopClient()) {
                view.updateDesktopClientLink();
            }
        }

        if (settings.getChanges().isChanged("portal")) {
            view.portalCaption.setVisible(view.project.isPortal());
            view.portalLink.setVisible(view.project.isPortal());
            view.portalButton.setVisible(view.project.isPortal());
            if (view.project.isPortal()) {
                view.updatePortalLink();
            }
        }

        if (settings.getChanges().isChanged("polymerClient")) {
            view.polymerCaption.setVisible(view.project.isPolymerClient());
            view.polymerLink.setVisible(view.project.isPolymerClient());
            view.polymerButton.setVisible(view.project.isPolymerClient());
            if (view.project.isPolymerClient()) {
                view.updatePolymerClientLink();
            }
        }

        if (settings.getChanges().isChanged("tomcatPort")) {
            view.updateWebClientLink();
            view.updatePortalLink();
            view.updatePolymerClientLink();
            view.updateDesktopClientLink();
        }

        if (settings.getChanges().isChanged("jelastic")) {
            view.cloudCaption.setVisible(view.project.isCloud());
            view.cloudLink.setVisible(view.project.isCloud());
            view.cloudButton.setVisible(view.project.isCloud());
            if (view.project.isCloud()) {
                view.updateCloudLink();
            }
        }

        // Only the main database settings change needs the old and new values from the event
        // itself.
        if (settings.getChanges().isChanged("mainDbProperties")) {
            DbProperties dbProperties = (DbProperties) settings.getChanges().getNewValue("mainDbProperties");
            DbProperties oldDbProperties = (DbProperties) settings.getChanges().getOldValue("mainDbProperties");
            // The HSQL status is redisplayed only when the type stays HSQL and the host differs.
            // Switching from HSQL to another type, or keeping the same host, leaves the label as
            // it was.
            if (dbProperties != null &&
                    oldDbProperties.getType() == DbType.HSQL &&
                    Objects.equals(dbProperties.getType(), oldDbProperties.getType()) &&
                    !Objects.equals(dbProperties.getHost(), oldDbProperties.getHost())) {
                view.hsqlStatusLabel.setValue(
                        view.messages.getMessage("ProjectView.hsqlStatus",
                                new Object[]{view.hsqlServer.getPort(view.project.getMainDbProperties())}));
            }
        }
    }
}
