package com.telsaria.studio.backend.filewatch;

import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;
import java.util.List;

/**
 * Scheduled by FileChangeAccumulator for each event of a path. The first task that runs takes all
 * pending events of the path and posts only the last one; the later tasks of the burst find
 * nothing left. Nothing is posted once the accumulator is stopped.
 */
class PendingChangesTask implements Runnable {

    private final FileChangeAccumulator owner;
    private final Path path;

    PendingChangesTask(FileChangeAccumulator owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void run() {
        if (owner.stopped)
            return;
        List<FileChangeEvent> events = owner.pendingChanges.remove(path);
        if (events != null && !events.isEmpty()) {
            owner.watchRegistry.post(events.get(events.size() - 1));
        }
    }
}
