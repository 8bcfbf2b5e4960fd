package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.Background;

import java.nio.file.Path;
import java.util.TimerTask;

class IgnoreRemovalTask extends TimerTask {
    final Path path;
    final WatchEngine owner;

    IgnoreRemovalTask(WatchEngine owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    @Background
    public void run() {
        // Normalized to match the form in which addIgnoredPath stores the path.
        owner.ignored.remove(path.normalize());
    }
}
