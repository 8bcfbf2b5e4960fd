package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.events.ChangeSet;

/**
 * Refreshes only the info labels whose Project property names appear in the change set.
 */
class ProjectInfoRefreshTask implements Runnable {

    final ProjectNavigatorContent owner;
    final ChangeSet event;

    ProjectInfoRefreshTask(ProjectNavigatorContent owner, ChangeSet event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        if (event.hasChange("namespace")) {
            owner.namespaceLabel.setValue(owner.project.getNamespace());
        }
        if (event.hasChange("rootPackage")) {
            owner.rootPackageLabel.setValue(owner.project.getRootPackage());
        }
        if (event.hasChange("tomcatPath")) {
            owner.tomcatPathLabel.setValue(owner.getTomcatRelativePath());
        }
        if (event.hasChange("mainDbProperties")) {
            owner.dbUrlLabel.setValue(owner.project.getMainDbProperties().getUrl());
            owner.dbUserLabel.setValue(owner.project.getMainDbProperties().getUser());
        }
        // A change of base group rebuilds the release notices in place.
        if (event.hasChange("baseProjectsGroup")) {
            owner.createUpdatesLayout();
        }
    }
}
