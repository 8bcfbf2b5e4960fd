// Stand-in for IntelliJ's com.intellij.util.Alarm (not in kotlin-compiler): runs requests after a
// delay, on a pooled thread or on the Swing thread; cancelAllRequests drops the pending ones, and the
// alarm stops when its parent disposable is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Alarm implements Disposable {
    /**
     * Every Alarm in this stub shares this single daemon thread, so requests from all alarms,
     * pooled ones included, run one at a time. A slow request delays the requests of every other
     * alarm.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Alarm");
        t.setDaemon(true);
        return t;
    });

    public enum ThreadToUse {
        SWING_THREAD, POOLED_THREAD
    }

    private final ThreadToUse threadToUse;
    private final List<ScheduledFuture<?>> requests = new ArrayList<>();
    private volatile boolean disposed;

    public Alarm() {
        this(ThreadToUse.SWING_THREAD, null);
    }

    public Alarm(@NotNull Disposable parentDisposable) {
        this(ThreadToUse.SWING_THREAD, parentDisposable);
    }

    public Alarm(@NotNull ThreadToUse threadToUse) {
        this(threadToUse, null);
    }

    public Alarm(@NotNull ThreadToUse threadToUse, @Nullable Disposable parentDisposable) {
        this.threadToUse = threadToUse;
        if (parentDisposable != null) {
            Disposer.register(parentDisposable, this);
        }
    }

    public void addRequest(@NotNull Runnable request, int delayMillis) {
        addRequest(request, (long) delayMillis);
    }

    /**
     * The modality is not checked: the host runs the request on the alarm's thread once the delay
     * is over.
     */
    public void addRequest(@NotNull Runnable request, int delayMillis, @Nullable ModalityState modalityState) {
        addRequest(request, (long) delayMillis);
    }

    public void addRequest(@NotNull Runnable request, long delayMillis) {
        if (disposed) {
            return;
        }
        Runnable task = threadToUse == ThreadToUse.SWING_THREAD ? () -> SwingUtilities.invokeLater(request) : request;
        synchronized (requests) {
            requests.removeIf(ScheduledFuture::isDone);
            requests.add(SCHEDULER.schedule(() -> {
                if (!disposed) {
                    task.run();
                }
            }, delayMillis, TimeUnit.MILLISECONDS));
        }
    }

    public int cancelAllRequests() {
        synchronized (requests) {
            int count = 0;
            for (ScheduledFuture<?> request : requests) {
                if (request.cancel(false)) {
                    count++;
                }
            }
            requests.clear();
            return count;
        }
    }

    public boolean isEmpty() {
        synchronized (requests) {
            requests.removeIf(ScheduledFuture::isDone);
            return requests.isEmpty();
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
        cancelAllRequests();
    }
}
