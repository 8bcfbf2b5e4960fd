/*
 * Guava function that maps a background task event to its task name for the joined tasks
 * description. A null event maps to an empty string, so the joiner never receives a null.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import com.telsaria.studio.common.events.BackgroundTaskEvent;

class TaskNameFunction implements Function<BackgroundTaskEvent, String> {

    final BackgroundTasksUpdater parent;

    TaskNameFunction(BackgroundTasksUpdater parent) {
        this.parent = parent;
    }

    @Override
    public String apply(@Nullable BackgroundTaskEvent input) {
        return input == null ? "" : input.getTaskName();
    }
}
