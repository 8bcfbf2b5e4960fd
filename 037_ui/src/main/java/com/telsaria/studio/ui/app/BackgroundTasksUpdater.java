/*
 * Applies one background-task event to the view's list of active tasks, then redraws the tasks
 * indicator label from that list. A start event is appended. Any other event removes each list
 * entry equal to its start event, and leaves the list unchanged if none matches. An empty list
 * gives the idle style; otherwise the label gets the active style, with the task names joined by
 * ", " as its description.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Iterator;

import com.telsaria.studio.common.events.BackgroundTaskEvent;

class BackgroundTasksUpdater implements Runnable {

    final BackgroundTaskEvent task;
    final ProjectView view;

    BackgroundTasksUpdater(ProjectView view, BackgroundTaskEvent task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        if (task.isStart()) {
            view.backgroundTasks.add(task);
        } else {
            // a finished task removes the event that announced its start
            Iterator<BackgroundTaskEvent> iterator = view.backgroundTasks.iterator();
            while (iterator.hasNext()) {
                BackgroundTaskEvent msg = iterator.next();
                if (msg.equals(task.getStartEvent()))
                    iterator.remove();
            }
        }
        // Checked after the list is updated, so ending the last task switches the label back to
        // idle.
        if (view.backgroundTasks.isEmpty()) {
            view.tasksLab.setStyleName("background-tasks-indicator-idle");
            view.tasksLab.setDescription("No active background tasks");
        } else {
            view.tasksLab.setStyleName("background-tasks-indicator-active");

            // Example: tasks named build and test give the description "build, test".
            view.tasksLab.setDescription(Joiner.on(", ").join(
                    Iterables.transform(view.backgroundTasks, new TaskNameFunction(this))
            ));
        }
    }
}
