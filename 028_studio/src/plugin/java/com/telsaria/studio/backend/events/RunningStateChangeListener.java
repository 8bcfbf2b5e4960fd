/*
 * Topic and callback reporting as a boolean whether studio is running; subscribe ties the bus
 * connection to the project, so it ends when the project is disposed.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface RunningStateChangeListener {
    Topic<RunningStateChangeListener> RUNNING_STATE_TOPIC = Topic.create("Running state listener", RunningStateChangeListener.class);

    void onRunningStateChanged(boolean studioRunning);

    static void subscribe(Project project, RunningStateChangeListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(RUNNING_STATE_TOPIC, listener);
    }
}
