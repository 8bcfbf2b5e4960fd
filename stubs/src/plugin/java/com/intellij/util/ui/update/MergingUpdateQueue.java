// Stand-in for IntelliJ's com.intellij.util.ui.update.MergingUpdateQueue (not in kotlin-compiler): updates
// queued within the merging time span run once, after it, in order (an update replaces a queued one
// with the same identity); on the Swing thread when asked, else on the queue's own thread. The queue
// stops when its parent disposable is disposed. The host asks whether a live queue still holds an update
// that has not run to its end, and waits for it before it closes its project (the IDE's stays open).
package com.intellij.util.ui.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import org.jetbrains.annotations.Nullable;

public class MergingUpdateQueue implements Disposable {
    private static final Logger LOG = Logger.getInstance(MergingUpdateQueue.class);
    /** The active queues that are not disposed. */
    private static final Set<MergingUpdateQueue> LIVE = ConcurrentHashMap.newKeySet();

    private final String name;
    private final int mergingTimeSpan;
    private final boolean executeInDispatchThread;
    private final List<Update> pending = new ArrayList<>();
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduled;
    private final boolean active;
    private boolean disposed;
    /** Set while the updates taken from pending run. */
    private volatile boolean flushing;

    public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive,
                              @Nullable JComponent modalityStateComponent, @Nullable Disposable parent) {
        this(name, mergingTimeSpan, isActive, modalityStateComponent, parent, null, true);
    }

    public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive,
                              @Nullable JComponent modalityStateComponent, @Nullable Disposable parent,
                              @Nullable JComponent activationComponent, boolean executeInDispatchThread) {
        this.name = name;
        this.mergingTimeSpan = mergingTimeSpan;
        this.active = isActive;
        this.executeInDispatchThread = executeInDispatchThread;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "MergingUpdateQueue " + name);
            thread.setDaemon(true);
            return thread;
        });
        if (parent != null) {
            Disposer.register(parent, this);
        }
        if (isActive) {
            LIVE.add(this);
        }
    }

    /** Whether a live queue holds an update that has not run to its end yet. */
    public static boolean isAnyUpdatePending() {
        for (MergingUpdateQueue queue : LIVE) {
            synchronized (queue.pending) {
                if (queue.flushing || !queue.pending.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void queue(Update update) {
        synchronized (pending) {
            if (disposed) {
                return;
            }
            pending.removeIf(update::canEat);
            pending.add(update);
            if (active) {
                schedule();
            }
        }
    }

    private void schedule() {
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        scheduled = executor.schedule(this::flushOnTimer, mergingTimeSpan, TimeUnit.MILLISECONDS);
    }

    private void flushOnTimer() {
        if (executeInDispatchThread) {
            SwingUtilities.invokeLater(this::flush);
        } else {
            flush();
        }
    }

    private void flush() {
        List<Update> updates;
        synchronized (pending) {
            updates = new ArrayList<>(pending);
            pending.clear();
            flushing = true;
        }
        for (Update update : updates) {
            try {
                update.run();
            } catch (RuntimeException e) {
                LOG.error("Update failed in queue " + name, e);
            }
        }
        flushing = false;
    }

    public void cancelAllUpdates() {
        synchronized (pending) {
            pending.clear();
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }

    @Override
    public void dispose() {
        synchronized (pending) {
            disposed = true;
            pending.clear();
        }
        LIVE.remove(this);
        executor.shutdownNow();
    }
}
