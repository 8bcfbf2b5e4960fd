/*
 * Marks the project as loaded and, if the views have already loaded, asks the manager to write the
 * project-loaded event. SetUiReadyTask does the mirror step, so whichever of the two runs second
 * triggers the write.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Project;

public class SetProjectReadyTask implements Runnable {
    final Project project;
    final StatManager manager;

    public SetProjectReadyTask(StatManager manager, Project project) {
        this.manager = manager;
        this.project = project;
    }

    @Override
    public void run() {
        manager.projectLoaded = true;
        if (manager.viewsLoaded)
            manager.writeProjectLoadedEvent(project);
    }
}
