/*
 * Describes a background task as a node in a parent chain: a root has a task name and no parent,
 * while a child has a parent and no name of its own.
 */
package com.telsaria.studio.common.events;

public class BackgroundTaskEvent {

    protected BackgroundTaskEvent parent;

    protected String taskName;

    public BackgroundTaskEvent(String taskName) {
        this.taskName = taskName;
    }

    public BackgroundTaskEvent(BackgroundTaskEvent parent) {
        this.parent = parent;
    }

    public BackgroundTaskEvent getParent() {
        return parent;
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean isRoot() {
        return parent == null;
    }

    @Override
    public String toString() {
        // The start field prints true exactly when this event has no parent.
        return "BackgroundTaskEvent{" +
                "taskName='" + taskName + '\'' +
                ", start=" + (parent == null) +
                '}';
    }
}
