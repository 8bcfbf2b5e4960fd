/*
 * Start and end events for loading base sources. The start event uses a fixed task name and leaves
 * success false, while the end event links to its start and records success.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class BaseSourcesLoadingEvent extends BackgroundTaskEvent {
    private boolean success;

    public BaseSourcesLoadingEvent() {
        super("loading base sources");
    }

    public BaseSourcesLoadingEvent(BaseSourcesLoadingEvent startEvent, boolean success) {
        super(startEvent);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
