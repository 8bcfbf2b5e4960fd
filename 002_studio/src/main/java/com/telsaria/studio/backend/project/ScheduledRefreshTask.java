package com.telsaria.studio.backend.project;

import java.util.TimerTask;

import com.telsaria.studio.common.ScheduledRun;

/**
 * Timer task that hands the owner's log refresh to its executor.
 */
class ScheduledRefreshTask extends TimerTask {
    final TomcatLogWatcher owner;

    ScheduledRefreshTask(TomcatLogWatcher owner) {
        this.owner = owner;
    }

    @Override
    @ScheduledRun
    public void run() {
        // Submits notifyListeners to the owner's task executor instead of calling it directly on
        // the timer thread.
        owner.taskExecutor.runAsync(() -> owner.notifyListeners());
    }
}
