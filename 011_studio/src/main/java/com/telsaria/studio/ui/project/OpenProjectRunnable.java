/*
 * Background body of a project open: it runs the open step through the app's accessSynchronously,
 * logs any exception and shuts down its executor.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.Background;

import java.util.concurrent.ExecutorService;

class OpenProjectRunnable implements Runnable {
    final OpenProjectTask owner;
    final ExecutorService executor;

    OpenProjectRunnable(OpenProjectTask owner, ExecutorService executor) {
        this.owner = owner;
        this.executor = executor;
    }

    @Override
    @Background
    public void run() {
        try {
            owner.screen.app.accessSynchronously(new ProjectOpenUiTask(this));
        } catch (Exception e) {
            owner.screen.log.error("Error during open project", e);
        } finally {
            // Shutting down here lets the executor's thread end once this one task is done.
            executor.shutdown();
        }
    }
}
