/*
 * Timer task that, on each scheduled run, asks its owning IdeConnectionWatcher to probe the
 * configured port and post any change.
 */
package com.telsaria.studio.backend.project;

import java.util.TimerTask;

import com.telsaria.studio.common.ScheduledRun;

class ConnectionCheckTask extends TimerTask {
    final IdeConnectionWatcher owner;

    ConnectionCheckTask(IdeConnectionWatcher owner) {
        this.owner = owner;
    }

    @Override
    @ScheduledRun
    public void run() {
        owner.checkConnection();
    }
}
