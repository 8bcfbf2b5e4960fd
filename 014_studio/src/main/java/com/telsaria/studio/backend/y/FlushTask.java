/*
 * Delivers one debounced batch: it removes the path's pending events from the accumulator and
 * posts only the most recent, so a create followed by two modifies within the window yields just
 * the final modify.
 */
package com.telsaria.studio.backend.y;

import com.telsaria.studio.common.Guarded;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;
import java.util.List;

class FlushTask implements Runnable {
    final FileChangeAccumulator accumulator;
    private Path path;

    public FlushTask(FileChangeAccumulator accumulator, Path path) {
        this.accumulator = accumulator;
        this.path = path;
    }

    @Override
    @Guarded
    public void run() {
        if (accumulator.stopped) {
            // prevent from sending events after error
            return;
        }

        List<FileChangeEvent> events = accumulator.pendingChanges.remove(path);
        if (events != null) {
            if (!events.isEmpty())
                accumulator.listener.post(events.get(events.size() - 1));
        }
    }
}
