/*
 * Event for a Gradle run. The varargs constructor starts it with task names, and the second
 * constructor passes an earlier event to TaskEvent and records the success flag.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.Event;

import java.util.Arrays;

@Event
public class GradleTaskEvent extends TaskEvent {
    private boolean success;

    private String[] tasks;

    public GradleTaskEvent(String... task) {
        super("running Gradle");
        this.tasks = task;
    }

    public GradleTaskEvent(GradleTaskEvent event, boolean success, String... task) {
        super(event);
        this.success = success;
        this.tasks = task;
    }

    public boolean isSuccess() {
        return success;
    }

    public String[] getTasks() {
        // Never returns null: a null array, such as one from passing (String[]) null, becomes an
        // empty array.
        return tasks == null ? new String[0] : tasks;
    }

    @Override
    public String toString() {
        return "GradleTaskEvent{" +
                "task=" + (tasks == null ? null : Arrays.asList(tasks)) +
                ", start=" + (start == null) +
                ", success=" + success +
                '}';
    }
}
