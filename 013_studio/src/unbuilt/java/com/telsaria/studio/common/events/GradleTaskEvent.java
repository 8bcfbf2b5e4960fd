/*
 * Marks the start and completion of a run of Gradle tasks. new GradleTaskEvent("build") is a start
 * event: it has no parent, the task name is "running Gradle" and the tasks are ["build"]. new
 * GradleTaskEvent(start, true, "build") is a completion event: isStart is false and success is
 * true. The completion event's task name stays null, because the parent-only base constructor
 * leaves it unset.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

import java.util.Arrays;

/**
 * Represents a start or completion of Gradle tasks execution.
 */
@MarkerAnnotation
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

    /**
     * Varargs with no arguments gives an empty array, so null appears only when a caller passes an
     * explicit null array. In that case an empty array is returned. Otherwise the stored array
     * itself is returned, not a copy.
     */
    public String[] getTasks() {
        return tasks == null ? new String[0] : tasks;
    }

    @Override
    public String toString() {
        return "GradleTaskEvent{" +
                "task=" + (tasks == null ? null : Arrays.asList(tasks)) +
                ", start=" + (parent == null) +
                ", success=" + success +
                '}';
    }
}
