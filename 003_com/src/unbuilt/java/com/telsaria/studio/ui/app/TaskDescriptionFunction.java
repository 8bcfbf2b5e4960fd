/*
 * Guava function that maps a background task event to its description for the indicator tooltip.
 * It returns an empty string for a null input.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Function;
import com.telsaria.studio.common.events.BackgroundTaskEvent;

import javax.annotation.Nullable;

class TaskDescriptionFunction implements Function<BackgroundTaskEvent, String> {
    final BackgroundTasksUpdater owner;

    TaskDescriptionFunction(BackgroundTasksUpdater owner) {
        this.owner = owner;
    }

    public String apply(@Nullable BackgroundTaskEvent input) {
        return input == null ? "" : input.getDescription();
    }
}
