package com.telsaria.studio.ui.app;

class GradleTaskEndUpdater implements Runnable {

    final GradleTaskEndTask task;

    GradleTaskEndUpdater(GradleTaskEndTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.panel.startStopMenuItem.setEnabled(true);
        // Deploy and undeploy are re-enabled only if the server is not started when this executes.
        if (!task.panel.started)
            task.panel.enable(true, task.panel.deployMenuItem, task.panel.undeployMenuItem);
    }
}
