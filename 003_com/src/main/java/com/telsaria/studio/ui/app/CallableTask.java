/*
 * Runnable wrapper that stores a Callable's result in slot 0 of a caller-supplied array, so the
 * caller can read it once synchronous access returns.
 */
package com.telsaria.studio.ui.app;

import java.util.concurrent.Callable;

class CallableTask implements Runnable {
    final AppSynchronizer owner;
    final Object[] result;
    final Callable callable;

    CallableTask(AppSynchronizer owner, Object[] result, Callable callable) {
        this.owner = owner;
        this.result = result;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            result[0] = callable.call();
        } catch (Exception e) {
            throw new RuntimeException("Callable thrown exception from app synchronization", e);
        }
    }
}
