package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.MethodMarker;

import java.nio.file.Path;
import java.util.TimerTask;

class RemoveIgnoredPathTask extends TimerTask {

    final Path path;
    final WatchEngine owner;

    RemoveIgnoredPathTask(WatchEngine owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @MethodMarker
    @Override
    public void run() {
        // Normalizes the same way addIgnoredPath does, so it removes the same entry that was added.
        owner.ignored.remove(path.normalize());
    }
}
