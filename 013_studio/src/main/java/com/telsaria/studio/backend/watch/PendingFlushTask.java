/*
 * Delivers the batched result for one path: it takes the whole event list queued for the path and
 * posts only its newest event.
 */
package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;
import java.util.List;

class PendingFlushTask implements Runnable {

    private Path path;

    final FileChangeAccumulator owner;

    public PendingFlushTask(FileChangeAccumulator owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    @Background
    public void run() {
        // Removing rather than reading means a later task for the same path finds null and posts
        // nothing.
        List<FileChangeEvent> eventList = owner.changes.remove(path);
        if (eventList != null) {
            if (!eventList.isEmpty()) {
                owner.eventEngine.post(eventList.get(eventList.size() - 1));
            }
        }
    }
}
