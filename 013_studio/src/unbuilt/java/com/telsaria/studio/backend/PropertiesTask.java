/*
 * Runnable that runs the Gradle "properties" task in the project root on the BuildTaskRunner's
 * executor. It posts a start event and a linked success or failure event. Failures are reported
 * through the runner rather than thrown, so the caller's future completes normally.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.events.GradleTaskEvent;

import java.io.ByteArrayOutputStream;

class PropertiesTask implements Runnable {
    final ByteArrayOutputStream output;
    final BuildTaskRunner runner;

    PropertiesTask(BuildTaskRunner runner, ByteArrayOutputStream output) {
        this.runner = runner;
        this.output = output;
    }

    @Override
    @Background
    public void run() {
        GradleTaskEvent event = new GradleTaskEvent("properties");
        runner.eventHub.post(event);
        try {
            // Standard output goes to the caller's buffer for readProperties to parse; standard
            // error goes to the shared sink.
            runner.executeGradleInProject(output, runner.outputSink.getOutputStream(), "properties");
            runner.eventHub.post(new GradleTaskEvent(event, true, "properties"));
        } catch (Exception e) {
            runner.eventHub.post(new GradleTaskEvent(event, false, "properties"));
            runner.reportError(e);
        }
    }
}
