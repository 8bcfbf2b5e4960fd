/*
 * Debounces file change events per path: accumulate appends each event to that path's pending list
 * and schedules a FlushTask 100 ms later on a three-thread pool, and the flush posts at most one
 * event per batch to the listener. markStopped makes later flushes do nothing, and shutdown drops
 * flushes that have not run yet.
 */
package com.telsaria.studio.backend.y;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.FileChangeEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

public class FileChangeAccumulator {

    public static final int DEBOUNCE_MILLIS = 100;

    Map<Path, List<FileChangeEvent>> pendingChanges = new ConcurrentHashMap<>();
    private ScheduledThreadPoolExecutor executor;
    EventEngine listener;
    volatile boolean stopped = false;

    public FileChangeAccumulator(EventEngine listener) {
        this.listener = listener;

        executor = new ScheduledThreadPoolExecutor(3,
            new ThreadFactoryBuilder().setNameFormat("FileChangeAccumulatorExecutor").build());
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    public void accumulate(FileChangeEvent event) {
        // compute runs atomically per key, so concurrent events for one path land in a single list
        // without any being lost.
        pendingChanges.compute(event.getPath(), (path, events) -> {
            if (events == null) {
                events = new CopyOnWriteArrayList<>();
            }
            events.add(event);
            return events;
        });

        // Every event schedules its own flush; the first to run takes the whole list, and later
        // ones find no entry unless newer events arrived.
        executor.schedule(new FlushTask(this, event.getPath()), DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void markStopped() {
        stopped = true;
    }
}
