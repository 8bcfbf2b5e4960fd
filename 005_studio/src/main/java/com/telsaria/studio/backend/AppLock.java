/*
 * Contract for running a Runnable or Callable through an application lock and for looking up beans
 * by type.
 */
package com.telsaria.studio.backend;

import java.util.concurrent.Callable;

public interface AppLock {

    void execute(Runnable runnable);

    <T> T execute(Callable<T> callable);

    <T> T getBean(Class<T> type);

    <T> T getBeanOrNull(Class<T> type);
}
