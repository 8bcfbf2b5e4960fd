/*
 * Runs once the debounce delay for one path has passed: it takes that path's pending list out of
 * the owner's map and posts only the newest event in it.
 */
package com.telsaria.studio.backend.watch;

import com.telsaria.studio.common.MethodMarker;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;
import java.util.List;

class DebounceTask implements Runnable {

    private Path path;
    final FileChangeAccumulator owner;

    public DebounceTask(FileChangeAccumulator owner, Path path) {
        this.owner = owner;
        this.path = path;
    }

    @MethodMarker
    @Override
    public void run() {
        // After cancel() nothing is posted, and the pending lists stay in the map.
        if (owner.canceled) {
            return;
        }
        // Removing the list means only the first task of a burst acts on it; later tasks for the
        // same path find null.
        List<FileChangeEvent> list = owner.changes.remove(path);
        if (list == null) {
            // already processed
            return;
        }

        if (!list.isEmpty()) {
            owner.eventEngine.post(list.get(list.size() - 1));
        }
    }
}
