/*
 * Applies one background task event to the view's shared task list, then refreshes the tasks label
 * from the list. ProjectView passes each instance to the application's accessSynchronously call
 * instead of running it directly.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.events.BackgroundTaskEvent;

import java.util.Iterator;

/**
 * Start events append to view.backgroundTasks. Other events remove entries equal to getStartEvent(). The
 * indicator style and tooltip are then recomputed, with descriptions joined by ", ".
 */
class BackgroundTasksUpdate implements Runnable {
    final BackgroundTaskEvent event;
    final ProjectView view;

    BackgroundTasksUpdate(final ProjectView view, final BackgroundTaskEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (event.isStart()) {
            view.backgroundTasks.add(event);
        } else {
            // An explicit Iterator lets matching entries be removed during the walk, where a
            // for-each loop would throw a ConcurrentModificationException. Every entry equal to
            // the start event goes, so duplicates are all removed.
            for (Iterator<BackgroundTaskEvent> it = view.backgroundTasks.iterator(); it.hasNext(); ) {
                BackgroundTaskEvent item = it.next();
                if (item.equals(event.getStartEvent())) {
                    it.remove();
                }
            }
        }
        // The label reflects the list after this event, so removing the last start event switches
        // it back to idle.
        if (view.backgroundTasks.isEmpty()) {
            view.tasksLab.setStyleName("background-tasks-indicator-idle");
            view.tasksLab.setDescription("No active background tasks");
        } else {
            view.tasksLab.setStyleName("background-tasks-indicator-active");
            view.tasksLab.setDescription(Joiner.on(", ")
                    .join(Iterables.transform(view.backgroundTasks, new BackgroundTaskDescriptionFunction(this))));
        }
    }
}
