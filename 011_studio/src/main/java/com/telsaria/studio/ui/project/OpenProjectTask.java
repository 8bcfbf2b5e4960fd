/*
 * Starts opening a project: shows the please-wait view, then hands the open to a fresh
 * single-thread executor so the calling thread returns at once.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.common.model.Project;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class OpenProjectTask implements Runnable {
    final ProjectSelectionScreen screen;
    final Project project;

    OpenProjectTask(ProjectSelectionScreen window, Project project) {
        this.screen = window;
        this.project = project;
    }

    @Override
    public void run() {
        screen.showPleaseWaitLab();

        // Each call makes a new named executor; OpenProjectRunnable shuts it down when it
        // finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("ProjectSelectionScreenExecutor").build());
        executor.submit(new OpenProjectRunnable(this, executor));
    }
}
