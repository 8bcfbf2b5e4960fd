/*
 * Thread body for the watcher: run blocks in processEvents until watching closes or is
 * interrupted, then returns.
 */
package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.MethodMarker;

class WatchLoopTask implements Runnable {

    final DirectoryWatcher watcher;

    WatchLoopTask(DirectoryWatcher watcher) {
        this.watcher = watcher;
    }

    @MethodMarker
    @Override
    public void run() {
        watcher.processEvents();
    }
}
