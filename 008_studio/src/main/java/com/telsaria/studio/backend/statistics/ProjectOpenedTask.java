/*
 * Marks the project as loaded and writes the project-loaded event only if the IDE views are
 * already marked loaded, pairing with IdeStartedTask so that the event waits for both.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Project;

class ProjectOpenedTask implements Runnable {

    final Project project;
    final StatManager owner;

    ProjectOpenedTask(StatManager owner, Project project) {
        this.owner = owner;
        this.project = project;
    }

    @Override
    public void run() {
        owner.projectLoaded = true;
        if (owner.viewsLoaded) {
            owner.writeProjectLoadedEvent(project);
        }
    }
}
