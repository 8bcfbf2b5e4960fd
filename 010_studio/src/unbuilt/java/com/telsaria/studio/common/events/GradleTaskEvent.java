/*
 * EventAnnotation-marked event for a Gradle run that records the task names and, when it is built
 * from a parent event, whether the run succeeded. The first constructor gives the base task event
 * a fixed label, and the second links it to the parent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;

import java.util.Arrays;

@EventAnnotation
public class GradleTaskEvent extends BackgroundTaskEvent {

    private boolean success;

    private String[] tasks;

    public GradleTaskEvent(String... tasks) {
        super("running Gradle");
        this.tasks = tasks;
    }

    public GradleTaskEvent(GradleTaskEvent parent, boolean success, String... tasks) {
        super(parent);
        this.success = success;
        this.tasks = tasks;
    }

    public boolean getSuccess() {
        return success;
    }

    public String[] getTasks() {
        // Returns an empty array in place of null, so a loop over the result needs no null check.
        return tasks == null ? new String[0] : tasks;
    }

    @Override
    public String toString() {
        // start prints true when the inherited parent field is null.
        return "GradleTaskEvent{" +
                "task=" + (tasks == null ? null : Arrays.asList(tasks)) +
                ", start=" + (parent == null) +
                ", success=" + success +
                '}';
    }
}
