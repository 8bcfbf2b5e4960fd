package com.telsaria.studio.backend.filewatch;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.ProjectEventBus;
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
 * Accumulates file change events per path; pending events of a path are handed to a task
 * scheduled after a short delay.
 */
public class FileChangeAccumulator {

    /**
     * Delay in ms before the pending changes of a path are processed
     */
    public static final int ACCUMULATE_DELAY_MS = 100;

    /**
     * Accumulated events, which were not reported yet
     */
    Map<Path, List<FileChangeEvent>> pendingChanges = new ConcurrentHashMap<>();

    private ScheduledThreadPoolExecutor scheduler;

    ProjectEventBus watchRegistry;

    volatile boolean stopped = false;

    public FileChangeAccumulator(ProjectEventBus watchRegistry) {
        this.watchRegistry = watchRegistry;
        // Three workers share one thread name because the format has no counter.
        scheduler = new ScheduledThreadPoolExecutor(3, new ThreadFactoryBuilder()
                .setNameFormat("FileChangeAccumulatorExecutor").build());
    }

    @PreDestroy
    public void shutdown() {
        // Scheduled tasks that have not run yet are dropped, so their pending changes are never
        // processed.
        scheduler.shutdownNow();
    }

    public void addChange(FileChangeEvent viewChange) {
        // Events for the same path collect in one list, so the tasks scheduled for that path all
        // see the same list.
        pendingChanges.compute(viewChange.getPath(), (path, fileChanges) -> {
            if (fileChanges == null) {
                fileChanges = new CopyOnWriteArrayList<>();
            }
            fileChanges.add(viewChange);
            return fileChanges;
        });

        // Every event schedules its own task, so a burst of five events for one path queues five
        // tasks, each about 100 ms after its event.
        scheduler.schedule(new PendingChangesTask(this, viewChange.getPath()), ACCUMULATE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public void markStopped() {
        // Only sets the flag; it does not cancel tasks that are already scheduled.
        stopped = true;
    }
}
