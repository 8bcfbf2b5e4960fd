/*
 * Queues each file change event under its path and schedules a PendingFlushTask for that path on a
 * three-thread pool, DELAY_MS milliseconds later. The pool is stopped when the object is
 * destroyed.
 */
package com.telsaria.studio.backend.watch;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventHub;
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

    public static final int DELAY_MS = 100;

    Map<Path, List<FileChangeEvent>> pendingChanges = new ConcurrentHashMap<Path, List<FileChangeEvent>>();

    private ScheduledThreadPoolExecutor executor;

    EventHub eventHub;

    public FileChangeAccumulator(EventHub eventHub) {
        this.eventHub = eventHub;
        executor = new ScheduledThreadPoolExecutor(3, new ThreadFactoryBuilder().setNameFormat("FileChangeAccumulatorExecutor").build());
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow drops delayed tasks that have not started yet, so changes still queued at
        // this point are never flushed.
        executor.shutdownNow();
    }

    public void addChange(FileChangeEvent event) {
        // compute runs atomically per key, so concurrent adds for one path share a single list and
        // no event is lost. A CopyOnWriteArrayList can be read while another thread appends to it.
        pendingChanges.compute(event.getPath(), (path, eventList) -> {
            if (eventList == null) {
                eventList = new CopyOnWriteArrayList<>();
            }
            eventList.add(event);
            return eventList;
        });

        // One task is scheduled per event, so three quick changes to one path schedule three
        // tasks.
        executor.schedule(new PendingFlushTask(this, event.getPath()), DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
