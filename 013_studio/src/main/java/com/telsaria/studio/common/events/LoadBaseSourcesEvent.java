/*
 * Signals the two ends of loading base sources. The no-argument constructor makes the start event,
 * named "loading base sources", with no parent. The second constructor makes the completion event,
 * which is linked to that start event and records the outcome.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

/**
 * Represents a start and completion of loading base sources.
 */
@MarkerAnnotation
public class LoadBaseSourcesEvent extends BackgroundTaskEvent {

    /**
     * Stays false on start events, because only the completion constructor assigns it.
     */
    private boolean success;

    public LoadBaseSourcesEvent() {
        super("loading base sources");
    }

    public LoadBaseSourcesEvent(LoadBaseSourcesEvent parent, boolean success) {
        super(parent);
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }
}
