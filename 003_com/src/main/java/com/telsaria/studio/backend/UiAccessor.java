package com.telsaria.studio.backend;

import java.util.concurrent.Callable;

/**
 * Runs code with the UI session locked, from any thread.
 */
public interface UiAccessor {

    void runSynchronously(Runnable runnable);

    <T> T callSynchronously(Callable<T> callable);
}
