/*
 * Adapts App to UiAccessor by running all work through accessSynchronously. callSynchronously gets
 * its value back from a one-element array that CallableTask fills.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.UiAccessor;

import java.util.concurrent.Callable;

public class AppSynchronizer implements UiAccessor {
    private App app;

    public AppSynchronizer(App app) {
        this.app = app;
    }

    @Override
    public void runSynchronously(Runnable runnable) {
        app.accessSynchronously(runnable);
    }

    @Override
    public <T> T callSynchronously(final Callable<T> callable) {
        final Object[] result = new Object[1];
        app.accessSynchronously(new CallableTask(this, result, callable));
        // Unchecked cast of whatever the callable returned; null if it returned null.
        return (T) result[0];
    }

}
