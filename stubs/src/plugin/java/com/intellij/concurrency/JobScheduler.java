// Stand-in for IntelliJ's com.intellij.concurrency.JobScheduler (not in kotlin-compiler): the shared scheduler for delayed and periodic jobs (daemon threads).
package com.intellij.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public abstract class JobScheduler {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "JobScheduler-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    @NotNull
    public static ScheduledExecutorService getScheduler() {
        return SCHEDULER;
    }
}
