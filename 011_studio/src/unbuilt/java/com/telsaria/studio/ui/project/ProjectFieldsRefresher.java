/*
 * Updates the navigator's project labels after a settings change, only those whose setting the
 * snapshot marks as changed, reading the values from the current project.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.snapshot.EntitySnapshot;

class ProjectFieldsRefresher implements Runnable {
    final EntitySnapshot settings;
    final ProjectNavigatorContent window;

    ProjectFieldsRefresher(ProjectNavigatorContent projectNavigatorContent, EntitySnapshot settings) {
        this.window = projectNavigatorContent;
        this.settings = settings;
    }

    @Override
    public void run() {
        // The checks are independent, so several changed settings update several labels in one
        // run.
        if (settings.isChanged("namespace")) {
            window.namespaceLabel.setValue(window.project.getNamespace());
        }
        if (settings.isChanged("rootPackage")) {
            window.rootPackageLabel.setValue(window.project.getRootPackage());
        }
        if (settings.isChanged("tomcatPath")) {
            window.tomcatPathLabel.setValue(window.getTomcatRelativePath());
        }
        // One changed setting refreshes both the database URL and user labels.
        if (settings.isChanged("mainDbProperties")) {
            window.dbUrlLabel.setValue(window.project.getMainDbProperties().getUrl());
            window.dbUserLabel.setValue(window.project.getMainDbProperties().getUser());
        }
        if (settings.isChanged("baseProjectsGroup")) {
            // The update layout is rebuilt only when the new group is named platform; other groups
            // leave it as it is.
            if ("platform".equals(window.project.getBaseProjectsGroup().getName())) {
                window.buildUpdateLayout();
            }
        }
    }
}
