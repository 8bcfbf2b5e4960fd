/*
 * Runnable that copies changed project values into the navigator's labels, driven by the ChangeSet
 * of one project-change event. Each property name is tested on its own, so only labels whose
 * property appears in the set are rewritten.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.events.ChangeSet;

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
            owner.namespaceLab.setValue(owner.project.getNamespace());
        }
        if (event.hasChange("rootPackage")) {
            owner.rootPackageLab.setValue(owner.project.getRootPackage());
        }
        if (event.hasChange("tomcatPath")) {
            // The Tomcat path is shown relative to the project where possible, through
            // getRelativeTomcatPath.
            owner.tomcatPathLab.setValue(owner.getRelativeTomcatPath());
        }
        if (event.hasChange("mainDbProperties")) {
            // One mainDbProperties change refreshes both the URL and the user label.
            owner.dbNameLab.setValue(owner.project.getMainDbProperties().getUrl());
            owner.dbUserLab.setValue(owner.project.getMainDbProperties().getUser());
        }
        if (event.hasChange("baseProjectsGroup")) {
            // A base group change rebuilds the update notices instead of setting a label.
            owner.createUpdateLayout();
        }
    }
}
