package com.telsaria.studio.common;

import java.util.concurrent.ExecutorService;

/**
 * Named background executors under the names these parts create them by. Each is a
 * single-thread executor of daemon threads, as StudioExecutors makes it for the same owners.
 */
public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    public static ExecutorService newExecutor(String name) {
        return StudioExecutors.newSingleThreadExecutor(name);
    }

    public static ExecutorService createExecutor(String name) {
        return StudioExecutors.newSingleThreadExecutor(name);
    }
}
