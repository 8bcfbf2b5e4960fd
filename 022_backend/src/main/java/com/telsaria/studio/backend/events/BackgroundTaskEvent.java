/*
 * Models both ends of a background task with one type. A start event holds the task name and no
 * start link. A finish event holds a reference to its start event instead. isStart tells the two
 * apart by that link alone.
 */
package com.telsaria.studio.backend.events;

public class BackgroundTaskEvent {

    protected BackgroundTaskEvent startEvent;
    protected String taskName;

    public BackgroundTaskEvent(String taskName) {
        this.taskName = taskName;
    }

    /**
     * A finish event built here leaves taskName null, so callers reach the name through
     * getStartEvent().getTaskName(); passing null makes the event look like a start event.
     */
    public BackgroundTaskEvent(BackgroundTaskEvent startEvent) {
        this.startEvent = startEvent;
    }

    public BackgroundTaskEvent getStartEvent() {
        return startEvent;
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean isStart() {
        return startEvent == null;
    }

    @Override
    public String toString() {
        // For a finish event the printed taskName is null and start is false, because only the
        // start link is set.
        return "BackgroundTaskEvent{" +
                "taskName='" + taskName + '\'' +
                ", start=" + (startEvent == null) +
                '}';
    }
}
