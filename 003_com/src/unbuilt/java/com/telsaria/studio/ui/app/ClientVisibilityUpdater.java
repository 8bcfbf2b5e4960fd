/*
 * Reacts to a project change event by updating only those parts of the view whose property names
 * appear in the change set. For each client kind, it shows or hides the label, URL label and icon
 * from the project's current flag, and it rebuilds the URL only when that client is now on. A port
 * change rebuilds the four local URLs, and a main database change may refresh the HSQL status
 * line. The checks are independent, so an event naming several properties runs several blocks in
 * this order.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

import java.util.Objects;

class ClientVisibilityUpdater implements Runnable {
    final ProjectChangeEvent event;
    final ProjectView view;

    ClientVisibilityUpdater(ProjectView view, ProjectChangeEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (this.event.getChanges().contains("webClient")) {
            this.view.webAppLabel.setVisible(this.view.project.isWebClient());
            this.view.webUrlLabel.setVisible(this.view.project.isWebClient());
            this.view.webAppIcon.setVisible(this.view.project.isWebClient());
            if (this.view.project.isWebClient()) {
                // The URL is refreshed only when the client is visible, so a hidden client's URL
                // is not rebuilt here.
                this.view.refreshWebUrl();
            }
        }
        if (this.event.getChanges().contains("desktopClient")) {
            this.view.webStartLabel.setVisible(this.view.project.isDesktopClient());
            this.view.webStartUrlLabel.setVisible(this.view.project.isDesktopClient());
            this.view.desktopIcon.setVisible(this.view.project.isDesktopClient());
            if (this.view.project.isDesktopClient()) {
                this.view.refreshWebStartUrl();
            }
        }
        if (this.event.getChanges().contains("portal")) {
            this.view.portalLabel.setVisible(this.view.project.isPortal());
            this.view.portalUrlLabel.setVisible(this.view.project.isPortal());
            this.view.portalIcon.setVisible(this.view.project.isPortal());
            if (this.view.project.isPortal()) {
                this.view.refreshPortalUrl();
            }
        }
        if (this.event.getChanges().contains("polymerClient")) {
            this.view.polymerLabel.setVisible(this.view.project.isPolymerClient());
            this.view.polymerUrlLabel.setVisible(this.view.project.isPolymerClient());
            this.view.polymerIcon.setVisible(this.view.project.isPolymerClient());
            if (this.view.project.isPolymerClient()) {
                this.view.refreshPolymerUrl();
            }
        }
        if (this.event.getChanges().contains("tomcatPort")) {
            // Rebuilds the web, portal, polymer and web-start URLs whether or not each client is
            // visible. The cloud URL is not touched here.
            this.view.refreshWebUrl();
            this.view.refreshPortalUrl();
            this.view.refreshPolymerUrl();
            this.view.refreshWebStartUrl();
        }
        if (this.event.getChanges().contains("jelastic")) {
            this.view.cloudLabel.setVisible(this.view.project.isCloud());
            this.view.cloudUrlLabel.setVisible(this.view.project.isCloud());
            this.view.cloudIcon.setVisible(this.view.project.isCloud());
            if (this.view.project.isCloud()) {
                this.view.refreshCloudUrl();
            }
        }
        if (this.event.getChanges().contains("mainDbProperties")) {
            // Both values come from the change set. When there was no earlier setting, the old
            // value is null and the null check below skips the refresh.
            DbProperties oldProperties = (DbProperties) this.event.getChanges().getOldValue("mainDbProperties");
            DbProperties newProperties = (DbProperties) this.event.getChanges().getNewValue("mainDbProperties");
            // Refresh the HSQL status only when the HSQL host has changed
            if (oldProperties != null && newProperties.getType() == DbType.HSQL && Objects.equals(oldProperties.getType(), newProperties.getType()) && !Objects.equals(oldProperties.getHost(), newProperties.getHost())) {
                // Queries the database metadata service again for the project's current main
                // settings and formats the returned status code into the label.
                this.view.hsqlStatusLabel.setValue(this.view.messages.getMessage("ProjectView.hsqlStatus", new Object[]{Integer.valueOf(this.view.dbMetadataService.getStatusCode(this.view.project.getMainDbProperties()))}));
            }
        }
    }
}
