package com.telsaria.studio.backend;

import com.telsaria.studio.common.RunsInBackground;
import com.telsaria.studio.common.events.GradleTaskEvent;

import java.io.ByteArrayOutputStream;

class PropertiesTask implements Runnable {
    final GradleTaskRunner owner;
    final ByteArrayOutputStream output;

    PropertiesTask(GradleTaskRunner owner, ByteArrayOutputStream output) {
        this.owner = owner;
        this.output = output;
    }

    @Override
    @RunsInBackground
    public void run() {
        // Posts a start event first; the completion event references it with a success flag. On
        // failure, the failed event is posted before the error is reported.
        GradleTaskEvent taskEvent = new GradleTaskEvent("properties");
        owner.eventBus.post(taskEvent);
        try {
            owner.launchBuildInProject(output, owner.console.getProgressListener(), "properties");
            owner.eventBus.post(new GradleTaskEvent(taskEvent, true, "properties"));
        } catch (Exception e) {
            owner.eventBus.post(new GradleTaskEvent(taskEvent, false, "properties"));
            owner.notifyError(e);
        }
    }
}
