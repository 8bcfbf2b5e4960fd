package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.MethodMarker;

import java.nio.file.Path;
import java.util.TimerTask;

class RemoveIgnoredPathTask extends TimerTask {

    final Path path;
    final DirectoryWatcher owner;

    RemoveIgnoredPathTask(DirectoryWatcher owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @MethodMarker
    @Override
    public void run() {
        // Normalizes the same way ignorePath does, so it removes the same entry that was added.
        owner.ignoredPaths.remove(path.normalize());
    }
}
