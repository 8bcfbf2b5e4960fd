/*
 * Runnable that lets a dedicated thread run the tracker's event-processing method.
 */
package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.Background;

class WatchLoopTask implements Runnable {

    final WatchEngine tracker;

    WatchLoopTask(WatchEngine tracker) {
        this.tracker = tracker;
    }

    @Override
    @Background
    public void run() {
        tracker.processEvents();
    }
}
