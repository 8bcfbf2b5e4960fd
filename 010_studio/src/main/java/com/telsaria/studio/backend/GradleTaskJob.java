package com.telsaria.studio.backend;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.MethodMarker;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.NotificationEvent;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * Runs one runGradleTask and reports it as a start event followed by a success or failure event tied
 * to it. Exceptions are caught here, so a failed build never reaches the Future.
 */
class GradleTaskJob implements Runnable {
    final String[] tasks;
    final Path projectPath;
    final ScriptRunner runner;

    GradleTaskJob(ScriptRunner runner, String[] tasks, Path projectPath) {
        this.runner = runner;
        this.tasks = tasks;
        this.projectPath = projectPath;
    }

    @MethodMarker
    @Override
    public void run() {
        GradleTaskEvent event = new GradleTaskEvent(tasks);
        runner.eventEngine.post(event);

        try {
            runner.runGradleTask(runner.console.getOutputStream(), runner.console.getOutputStream(), projectPath, tasks);

            runner.eventEngine.post(new GradleTaskEvent(event, true, tasks));
        } catch (Exception e) {
            runner.eventEngine.post(new GradleTaskEvent(event, false, tasks));

            // Arrays.toString gives "[a, b]", which becomes "'a, b'".
            String joinedTasks = Arrays.toString(tasks)
                    .replace("[", "'")
                    .replace("]", "'");
            runner.log.error("Error executing Gradle task(s) " + joinedTasks, e);

            // The notification shows only the innermost cause. The full trace goes to the log.
            Throwable ex = Throwables.getRootCause(e);
            runner.eventEngine.post(new NotificationEvent("Task " + joinedTasks + " failed", ex.toString()));
        }
    }
}
