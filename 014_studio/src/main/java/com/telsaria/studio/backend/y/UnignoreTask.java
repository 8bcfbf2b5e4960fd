/*
 * Timer task ending a temporary ignore: when it fires, it removes the normalized form of its path
 * from the watcher's ignored set.
 */
package com.telsaria.studio.backend.y;

import com.telsaria.studio.backend.watch.WatchEngine;
import com.telsaria.studio.common.Guarded;

import java.nio.file.Path;
import java.util.TimerTask;

class UnignoreTask extends TimerTask {
    final Path path;
    final WatchEngine watcher;

    UnignoreTask(WatchEngine watcher, Path path) {
        this.watcher = watcher;
        this.path = path;
    }

    @Override
    @Guarded
    public void run() {
        watcher.ignored.remove(path.normalize());
    }
}
