/*
 * Runnable that runs a set of Gradle tasks in a given directory through the ScriptRunner's
 * runGradleTask. It sends both output streams to the runner's console and reports progress on the
 * runner's event engine. A start event is posted first, then a completion event linked to it that
 * carries success or failure.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.LogMessage;

import java.nio.file.Path;
import java.util.Arrays;

class TaskRunnable implements Runnable {
    final String[] tasks;
    final Path path;
    final ScriptRunner runner;

    TaskRunnable(ScriptRunner runner, String[] tasks, Path path) {
        this.runner = runner;
        this.tasks = tasks;
        this.path = path;
    }

    @Override
    @Background
    public void run() {
        GradleTaskEvent event = new GradleTaskEvent(tasks);
        runner.eventEngine.post(event);
        try {
            // The same console stream receives both standard output and standard error.
            runner.runGradleTask(runner.console.getOutputStream(), runner.console.getOutputStream(), path, tasks);
            runner.eventEngine.post(new GradleTaskEvent(event, true, tasks));
        } catch (Exception e) {
            runner.eventEngine.post(new GradleTaskEvent(event, false, tasks));
            // Turns the task array into quoted text for messages, e.g. {"clean","build"} gives
            // "[clean, build]" and then "'clean, build'".
            String taskName = Arrays.toString(tasks).replace("[", "'").replace("]", "'");
            runner.log.error("Error executing Gradle task(s) " + taskName, e);
            // Only the innermost cause's text goes to the user-facing message; the full exception
            // goes to the log.
            Throwable rootCause = Throwables.getRootCause(e);
            runner.eventEngine.post(new LogMessage("Task " + taskName + " failed",
                    rootCause.toString()));
        }
    }
}
