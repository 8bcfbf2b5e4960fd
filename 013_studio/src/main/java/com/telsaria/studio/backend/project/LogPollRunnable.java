/*
 * Runs one notification pass on the watcher, skipping it entirely while no sink is registered
 * under any name.
 */
package com.telsaria.studio.backend.project;

class LogPollRunnable implements Runnable {

    final LogPollTask task;

    LogPollRunnable(LogPollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.watcher.listenersByName.isEmpty()) {
            task.watcher.notifyListeners();
        }
    }
}
