/*
 * Refreshes the project navigator page after project settings change. Only the labels and controls
 * whose property names appear in the change set are updated. The checks are independent, so one
 * run can update several parts, and an empty set changes nothing.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.events.ChangeSet;

class ProjectSettingsRefresher implements Runnable {
    final ChangeSet changes;
    final ProjectNavigatorContent page;

    ProjectSettingsRefresher(ProjectNavigatorContent page, ChangeSet changes) {
        this.page = page;
        this.changes = changes;
    }

    @Override
    public void run() {
        if (changes.contains("namespace")) {
            page.namespaceLabel.setValue(page.project.getNamespace());
        }

        if (changes.contains("rootPackage")) {
            page.rootPackageLabel.setValue(page.project.getRootPackage());
        }

        if (changes.contains("tomcatPath")) {
            page.tomcatPathLabel.setValue(page.getTomcatRelativePath());
        }

        // Both database labels are read again from the main database properties on each refresh.
        if (changes.contains("mainDbProperties")) {
            page.dbUrlLabel.setValue(page.project.getMainDbProperties().getUrl());
            page.dbUserLabel.setValue(page.project.getMainDbProperties().getUser());
        }

        // The updates layout is rebuilt only when the base projects group changed and is named
        // platform; a change to any other group leaves the page as it is.
        if (changes.contains("baseProjectsGroup") && "platform".equals(page.project.getBaseProjectsGroup().getName())) {
            page.createUpdatesLayout();
        }

        // The cloud deployment and custom database buttons are shown only for core projects.
        if (changes.contains("core")) {
            page.cloudDeploymentButton.setVisible(page.project.isCore());
            page.customDbButton.setVisible(page.project.isCore());
            page.updateCoreVisibility();
        }

        // The theme popup and UI generation button are hidden without a web client, but the web
        // toolkit button stays visible and is disabled.
        if (changes.contains("webClient")) {
            page.manageThemePopup.setVisible(page.project.isWebClient());
            page.generateUiButton.setVisible(page.project.isWebClient());
            page.webToolkitButton.setEnabled(page.project.isWebClient());
        }
    }
}
