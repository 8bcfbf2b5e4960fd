/*
 * BackgroundTaskEvent with the AsyncEvent marker that describes a Gradle run by its task names.
 * One constructor builds a start event. The other builds a completion event from that start event
 * plus a success flag.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

import java.util.Arrays;

@AsyncEvent
public class GradleTaskEvent extends BackgroundTaskEvent {
    private boolean success;
    private String[] task;

    /**
     * Start form: success stays false and the base class gets the label "running Gradle".
     */
    public GradleTaskEvent(String... task) {
        super("running Gradle");
        this.task = task;
    }

    /**
     * Completion form: the start event goes to the base class, and the task names are passed again
     * rather than copied from it.
     */
    public GradleTaskEvent(GradleTaskEvent startEvent, boolean success, String... task) {
        super(startEvent);
        this.success = success;
        this.task = task;
    }

    public boolean isSuccess() {
        return success;
    }

    public String[] getTask() {
        // A null task array is reported as an empty array, so callers can iterate without a null
        // check.
        return task == null ? new String[0] : task;
    }

    @Override
    public String toString() {
        // start prints true when startEvent is null, as for events built with the first
        // constructor.
        return "GradleTaskEvent{" +
                "task=" + (task == null ? null : Arrays.asList(task)) +
                ", start=" + (startEvent == null) +
                ", success=" + success +
                '}';
    }
}
