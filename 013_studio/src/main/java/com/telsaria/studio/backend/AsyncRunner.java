/*
 * Contract for running work off the caller's thread, either fire-and-forget or returning a result.
 */
package com.telsaria.studio.backend;

import java.util.concurrent.Callable;

public interface AsyncRunner {
    void runAsync(Runnable runnable);
    <T> T callAsync(Callable<T> callable);
}
