package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.common.model.Project;

/**
 * Marks the project side ready. Project info is sent only if the UI flag is already set.
 */
class SetProjectReadyTask implements Runnable {
    final Project project;
    final StatManager manager;

    SetProjectReadyTask(StatManager manager, Project project) {
        this.manager = manager;
        this.project = project;
    }

    @Override
    public void run() {
        manager.projectReady = true;
        if (manager.uiReady)
            manager.sendProjectInfo(project);
    }
}
