package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.Background;

import java.nio.file.Path;
import java.util.TimerTask;

class IgnoreRemovalTask extends TimerTask {
    final Path path;
    final FileOperationTracker owner;

    IgnoreRemovalTask(FileOperationTracker owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    @Background
    public void run() {
        // Normalized to match the form in which ignorePath stores the path.
        owner.ignoredPaths.remove(path.normalize());
    }
}
