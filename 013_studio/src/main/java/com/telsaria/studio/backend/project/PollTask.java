/*
 * Timer task that asks the given watcher to refresh the project's running state each time the
 * timer fires.
 */
package com.telsaria.studio.backend.project;

import java.util.TimerTask;

import com.telsaria.studio.common.Background;

class PollTask extends TimerTask {

    final RunningProjectWatcher watcher;

    PollTask(RunningProjectWatcher ctx) {
        this.watcher = ctx;
    }

    @Override
    @Background
    public void run() {
        watcher.refreshRunningState();
    }
}
