package com.telsaria.studio.ui.app;

class GradleTaskEndUpdater implements Runnable {

    final GradleTaskEndTask task;

    GradleTaskEndUpdater(GradleTaskEndTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.panel.toolsItem.setEnabled(true);
        // Start and restart are re-enabled only if no Gradle task is running when this executes.
        if (!task.panel.gradleStarted)
            task.panel.setItemsEnabled(true, task.panel.primaryItem, task.panel.restartItem);
    }
}
