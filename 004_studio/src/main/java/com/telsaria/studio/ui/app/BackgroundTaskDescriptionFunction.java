/*
 * Maps a background task event to its task name for the tooltip that BackgroundTasksUpdate builds,
 * and gives an empty string for a null event.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Function;
import com.telsaria.studio.common.events.BackgroundTaskEvent;

import javax.annotation.Nullable;

class BackgroundTaskDescriptionFunction implements Function<BackgroundTaskEvent, String> {
    final BackgroundTasksUpdate owner;

    BackgroundTaskDescriptionFunction(BackgroundTasksUpdate owner) {
        this.owner = owner;
    }

    @Override
    public String apply(@Nullable BackgroundTaskEvent input) {
        return (input == null) ? "" : input.getTaskName();
    }
}
