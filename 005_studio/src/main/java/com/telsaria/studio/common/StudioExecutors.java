package com.telsaria.studio.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Executors for the studio's background work. Their threads are daemons named after the owner,
 * e.g. "IdeIntegrationExecutor-0", so that they never keep the JVM alive.
 */
public class StudioExecutors {

    private StudioExecutors() {
    }

    public static ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(threadFactory(name));
    }

    /**
     * Same as newSingleThreadExecutor: tasks run one at a time in submission order, so e.g. two
     * database updates started from a navigator never overlap.
     */
    public static ExecutorService newExecutor(String name) {
        return newSingleThreadExecutor(name);
    }

    private static ThreadFactory threadFactory(String name) {
        return new ThreadFactoryBuilder()
                .setNameFormat(name + "-%d")
                .setDaemon(true)
                .build();
    }
}
