/*
 * Opens the project through the wizard reached from the task's owner window, and refreshes that
 * wizard when the open call returns false.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.common.model.Project;

class SampleOpenTask implements Runnable {
    final Project project;
    final SampleDownloadTask task;

    SampleOpenTask(SampleDownloadTask task, Project project) {
        this.task = task;
        this.project = project;
    }

    @Override
    public void run() {
        if (!task.owner.window.wizard.openProject(project)) {
            task.owner.window.wizard.refresh();
        }
    }
}
