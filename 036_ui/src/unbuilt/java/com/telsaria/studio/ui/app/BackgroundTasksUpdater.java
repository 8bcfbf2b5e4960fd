/*
 * Applies one background-task event to the view's set of active tasks, then restyles the tasks
 * indicator to match. A started task is added, and any other event removes the active entry equal
 * to its started task. The indicator's tooltip lists the remaining task names, joined by commas.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.events.BackgroundTask;

import java.util.Iterator;

class BackgroundTasksUpdater implements Runnable {

    final ProjectView view;
    final BackgroundTask task;

    BackgroundTasksUpdater(ProjectView view, BackgroundTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        if (task.isStarted()) {
            view.activeTasks.add(task);
        } else {
            // Removal goes through the iterator so the collection can change while it is walked;
            // every equal entry is removed, not only the first.
            for (Iterator<BackgroundTask> iterator = view.activeTasks.iterator(); iterator.hasNext(); ) {
                BackgroundTask activeTask = iterator.next();
                if (activeTask.equals(task.getStartedTask()))
                    iterator.remove();
            }
        }
        if (view.activeTasks.isEmpty()) {
            view.backgroundTasksIndicator.setStyleName("background-tasks-indicator-idle");
            view.backgroundTasksIndicator.setDescription("No active background tasks");
        } else {
            view.backgroundTasksIndicator.setStyleName("background-tasks-indicator-active");
            view.backgroundTasksIndicator.setDescription(Joiner.on(", ").join(Iterables.transform(view.activeTasks, new TaskNameFunction(this))));
        }
    }
}
