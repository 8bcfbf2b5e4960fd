/*
 * Keeps the view's list of pending background-task events in step with one incoming event, then
 * redraws the indicator from that list. An active event is appended, and an inactive one removes
 * every pending entry for the same task. The indicator then shows the idle style, or the active
 * style with all task descriptions joined by commas.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.events.BackgroundTaskEvent;

import java.util.Iterator;

class BackgroundTasksUpdater implements Runnable {
    final BackgroundTaskEvent event;
    final ProjectView view;

    BackgroundTasksUpdater(ProjectView view, BackgroundTaskEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (this.event.isActive()) {
            this.view.pendingEvents.add(this.event);
        } else {
            // An explicit iterator lets matching entries be removed during the scan.
            Iterator<BackgroundTaskEvent> iterator = this.view.pendingEvents.iterator();
            while (iterator.hasNext()) {
                BackgroundTaskEvent e = iterator.next();
                if (e.getTask().equals(this.event.getTask())) {
                    iterator.remove();
                }
            }
        }
        if (this.view.pendingEvents.isEmpty()) {
            this.view.backgroundTasksIndicator.setStyleName("background-tasks-indicator-idle");
            this.view.backgroundTasksIndicator.setDescription("No active background tasks");
            return;
        }
        this.view.backgroundTasksIndicator.setStyleName("background-tasks-indicator-active");
        this.view.backgroundTasksIndicator.setDescription(Joiner.on(", ").join(Iterables.transform(this.view.pendingEvents, new TaskDescriptionFunction(this))));
    }
}
