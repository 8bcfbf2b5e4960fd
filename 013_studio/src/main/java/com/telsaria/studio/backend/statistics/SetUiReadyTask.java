/*
 * Marks the views as loaded and, if the project has already loaded, asks the manager to write the
 * project-loaded event. It pairs with SetProjectReadyTask, so the event waits for both.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Project;

public class SetUiReadyTask implements Runnable {
    final Project project;
    final StatManager manager;

    public SetUiReadyTask(StatManager manager, Project project) {
        this.manager = manager;
        this.project = project;
    }

    @Override
    public void run() {
        manager.viewsLoaded = true;
        if (manager.projectLoaded)
            manager.writeProjectLoadedEvent(project);
    }
}
