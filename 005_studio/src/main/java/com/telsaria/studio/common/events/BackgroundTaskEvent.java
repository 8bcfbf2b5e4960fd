/*
 * Pairs the start and end of a background task. A start event carries the task name and has no
 * startEvent. An end event refers back to its start event and leaves taskName null, and isStart
 * tells the two apart by checking startEvent.
 */
package com.telsaria.studio.common.events;

public class BackgroundTaskEvent {
    protected BackgroundTaskEvent startEvent;
    protected String taskName;
    
    public BackgroundTaskEvent(String taskName) {
        this.taskName = taskName;
    }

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
        return "BackgroundTaskEvent{" +
                "taskName='" + taskName + '\'' +
                ", start=" + (startEvent == null) +
                '}';
    }
}
