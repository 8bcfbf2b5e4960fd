/*
 * Buffers file change events per path and delays their delivery. addChange appends each event to a
 * per-path list and schedules a DebounceTask for that path DELAY_MS later on a three-thread
 * scheduler. The inner Task takes a path's whole list out of the map and posts only its last event
 * to the EventEngine, so all changes gathered for a path before it runs produce one event. cancel
 * makes Task drop its work, and stop discards the pending schedule.
 */
package com.telsaria.studio.backend.watch;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

public class FileChangeAccumulator {

    // delay before the last accumulated change of a path is posted
    public static final int DELAY_MS = 100;

    /**
     * Shared between callers of addChange and the scheduler threads. Because compute and remove
     * are atomic per key, an event is either in the list a Task removes or in a fresh list created
     * after it.
     */
    Map<Path, List<FileChangeEvent>> changes = new ConcurrentHashMap<>();

    private ScheduledThreadPoolExecutor executor;
    EventEngine eventEngine;
    volatile boolean canceled = false;

    public FileChangeAccumulator(EventEngine eventEngine) {
        this.eventEngine = eventEngine;

        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("FileChangeAccumulatorExecutor").build();
        executor = new ScheduledThreadPoolExecutor(3, threadFactory);
    }

    @PreDestroy
    public void stop() {
        // shutdownNow drops delayed tasks that have not started yet, so changes still buffered are
        // never posted.
        executor.shutdownNow();
    }

    public void addChange(FileChangeEvent event) {
        changes.compute(event.getPath(), (path, events) -> {
            if (events == null) {
                events = new CopyOnWriteArrayList<>();
            }
            events.add(event);
            return events;
        });

        // One delayed task is scheduled per event, so a path changed five times gets five tasks.
        // The first to run takes the list, and later ones find nothing for that path unless new
        // events came in.
        executor.schedule(new DebounceTask(this, event.getPath()), DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private class Task implements Runnable {
        private Path path;

        public Task(Path path) {
            this.path = path;
        }

        @Override
        @NewBackgroundThread
        public void run() {
            // Once canceled is set it is never cleared here, so this accumulator posts nothing
            // more.
            if (canceled)
                return;
            List<FileChangeEvent> events = changes.remove(path);
            if (events != null) {
                if(!events.isEmpty()) {
                    eventEngine.post(events.get(events.size() - 1));
                }
            }
        }
    }

    public void cancel() {
        canceled = true;
    }
}
