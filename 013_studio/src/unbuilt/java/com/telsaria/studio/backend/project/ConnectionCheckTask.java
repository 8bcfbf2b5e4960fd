/*
 * Timer task whose run hands each scheduled tick to IdeConnectionWatcher.checkConnection on the
 * timer's thread.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.Background;

import java.util.TimerTask;

class ConnectionCheckTask extends TimerTask {
    final IdeConnectionWatcher watcher;

    ConnectionCheckTask(IdeConnectionWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    @Background
    public void run() {
        watcher.checkConnection();
    }
}
