/*
 * Runs the Gradle properties task for its ScriptRunner, writing the task output into the given
 * buffer and to the console stream, with start and finish GradleTaskEvents posted around the run.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.events.GradleTaskEvent;

import java.io.ByteArrayOutputStream;

class PropertiesTask implements Runnable {
    final ScriptRunner owner;
    final ByteArrayOutputStream output;

    PropertiesTask(ScriptRunner owner, ByteArrayOutputStream output) {
        this.owner = owner;
        this.output = output;
    }

    @Override
    @NewBackgroundThread
    public void run() {
        GradleTaskEvent taskEvent = new GradleTaskEvent("properties");
        owner.eventEngine.post(taskEvent);
        try {
            owner.runGradleTask(output, owner.console.getOutputStream(), "properties");
            // The finish event pairs with the start event and carries true on success; on any
            // exception it carries false and is posted before the owner handles the error.
            owner.eventEngine.post(new GradleTaskEvent(taskEvent, true, "properties"));
        } catch (Exception e) {
            owner.eventEngine.post(new GradleTaskEvent(taskEvent, false, "properties"));
            owner.handleException(e);
        }
    }
}
