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

/**
 * Debounces file change events within 100 ms.
 * Accumulated events are not passed to further processing. Instead, only the last of them is selected.
 */
public class FileChangeAccumulator {

    public static final int DELAY_MS = 100;

    Map<Path, List<FileChangeEvent>> pendingEvents = new ConcurrentHashMap<>();
    private ScheduledThreadPoolExecutor executor;
    EventHub eventBus;
    volatile boolean stopped = false;

    public FileChangeAccumulator(EventHub eventBus) {
        this.eventBus = eventBus;

        // Three worker threads run debounce tasks for different paths concurrently, all under the
        // same thread name.
        executor = new ScheduledThreadPoolExecutor(3, new ThreadFactoryBuilder().setNameFormat("FileChangeAccumulatorExecutor").build());
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Stores the incoming event in the queue and schedules the processing
     */
    public void accumulate(FileChangeEvent event) {
        pendingEvents.compute(event.getPath(), (path, list) -> {
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
            }
            list.add(event);
            return list;
        });
        // Every event schedules its own task. The first task to run for a path takes the whole
        // list, and the tasks scheduled later for it find nothing and return. Events arriving
        // after that start a new list and a new 100 ms window.
        executor.schedule(new DebounceTask(this, event.getPath()), DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the stopped flag, after which pending events are no longer sent.
     */
    public void stop() {
        stopped = true;
    }
}
