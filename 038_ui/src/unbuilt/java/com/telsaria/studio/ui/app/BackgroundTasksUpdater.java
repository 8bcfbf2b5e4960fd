/*
 * Applies one background task event to the view's shared list of active tasks, then refreshes the
 * indicator that shows that list. A start event is added to the list. Any other event removes each
 * stored entry equal to its start event.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.event.BackgroundTaskEvent;

import java.util.Iterator;

class BackgroundTasksUpdater implements Runnable {
    final ProjectView view;
    final BackgroundTaskEvent task;

    BackgroundTasksUpdater(ProjectView view, BackgroundTaskEvent task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        if (task.isStarted()) {
            view.activeTasks.add(task);
        } else {
            for (Iterator<BackgroundTaskEvent> iterator = view.activeTasks.iterator(); iterator.hasNext(); ) {
                BackgroundTaskEvent nextTask = iterator.next();
                // Matching is by equality with the start event, so a finish whose start was never
                // recorded leaves the list unchanged.
                if (nextTask.equals(task.getStartEvent())) {
                    iterator.remove();
                }
            }
        }

        // An empty list shows the idle style. Otherwise the tooltip joins every active description
        // with commas, e.g. "Build, Deploy".
        if (view.activeTasks.isEmpty()) {
            view.backgroundTasksIndicator.setStyleName("background-tasks-indicator-idle");
            view.backgroundTasksIndicator.setDescription("No active background tasks");
        } else {
            view.backgroundTasksIndicator.setStyleName("background-tasks-indicator-active");
            view.backgroundTasksIndicator.setDescription(Joiner.on(", ").join(
                    Iterables.transform(view.activeTasks, new TaskDescriptionFunction(this)))
            );
        }
    }
}
