/*
 * Marks the IDE views as loaded. If the project is already marked loaded, it writes the
 * project-loaded event; ProjectOpenedTask does the mirror step, so whichever runs later writes it.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Project;

class IdeStartedTask implements Runnable {

    final Project project;
    final StatManager owner;

    IdeStartedTask(StatManager owner, Project project) {
        this.owner = owner;
        this.project = project;
    }

    @Override
    public void run() {
        owner.viewsLoaded = true;
        if (owner.projectLoaded) {
            owner.writeProjectLoadedEvent(project);
        }
    }
}
