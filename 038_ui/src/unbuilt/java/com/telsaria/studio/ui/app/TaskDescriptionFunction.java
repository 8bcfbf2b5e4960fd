/*
 * Guava function that maps a background task event to its description, returning an empty string
 * for null. It is used to build the tooltip of the tasks indicator.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Function;
import com.telsaria.studio.common.event.BackgroundTaskEvent;

import javax.annotation.Nullable;

class TaskDescriptionFunction implements Function<BackgroundTaskEvent, String> {
    final BackgroundTasksUpdater owner;

    TaskDescriptionFunction(BackgroundTasksUpdater owner) {
        this.owner = owner;
    }

    @Override
    public String apply(@Nullable BackgroundTaskEvent task) {
        return task == null ? "" : task.getDescription();
    }
}
