/*
 * Timer task run on each tick of the watcher's timer, making the watcher recheck its port and post
 * any change.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.ScheduledRun;

import java.util.TimerTask;

class RunningStateTask extends TimerTask {
    final RunningProjectWatcher watcher;

    RunningStateTask(RunningProjectWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    @ScheduledRun
    public void run() {
        watcher.refreshRunningState();
    }
}
