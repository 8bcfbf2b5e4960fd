/*
 * Opens a project on a background thread and then tears down the UI and thread state that
 * OpenProjectTask set up. Failures are logged, and the cleanup runs whether the open succeeds or
 * not.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.NewBackgroundThread;

import java.util.concurrent.ExecutorService;

class OpenProjectJob implements Runnable {

    final ExecutorService executor;
    final OpenProjectTask task;

    OpenProjectJob(OpenProjectTask task, ExecutorService executor) {
        this.task = task;
        this.executor = executor;
    }

    @Override
    @NewBackgroundThread
    public void run() {
        try {
            task.owner.openProject(task.project);
        } catch (Exception ex) {
            task.owner.log.error("Error when opening project", ex);
        } finally {
            // Runs inside the finally block, so the progress dialog closes even after an error. It
            // holds the UI lock because this code runs off the UI thread.
            task.owner.app.accessSynchronously(() -> {
                task.owner.closeProgressDialog();
            });
            // Each open gets its own executor, so shutting it down here ends that single job's
            // thread.
            executor.shutdown();
        }
    }

}
