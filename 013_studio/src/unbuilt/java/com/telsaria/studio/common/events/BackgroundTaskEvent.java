package com.telsaria.studio.common.events;

/**
 * Represents a start or completion of a background task execution. A start
 * event has no parent; a completion event refers to its start event.
 */
public class BackgroundTaskEvent {

    protected BackgroundTaskEvent parent;
    protected String taskName;

    /**
     * Start event: parent is null, so isStart() is true.
     */
    public BackgroundTaskEvent(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Completion event: taskName stays null, so read it from getParent(). Passing null yields an
     * event reported as a start with no task name.
     */
    public BackgroundTaskEvent(BackgroundTaskEvent parent) {
        this.parent = parent;
    }

    public BackgroundTaskEvent getParent() {
        return parent;
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean isStart() {
        return parent == null;
    }

    @Override
    public String toString() {
        return "BackgroundTaskEvent{" +
                "taskName='" + taskName + '\'' +
                ", start=" + (parent == null) +
                '}';
    }
}
