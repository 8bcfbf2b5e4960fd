/*
 * Backend AppLock that runs work under the App's UI session lock through its timed
 * accessSynchronously, and forwards bean lookups to the App's current scope.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.AppLock;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

public class AppLockImpl implements AppLock {
    private App app;

    public AppLockImpl(App app) {
        this.app = app;
    }

    @Override
    public void execute(Runnable runnable) {
        app.accessSynchronously(runnable);
    }

    @Override
    public <T> T execute(Callable<T> callable) {
        // A one-element array carries the result out of the anonymous Runnable, which cannot
        // assign to a local variable.
        final Object[] result = new Object[1];

        app.accessSynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Exception e) {
                    // Checked exceptions become a RuntimeException with the original as cause,
                    // because Runnable.run cannot throw them.
                    throw new RuntimeException("Callable thrown exception from app synchronization", e);
                }
            }
        });

        // Unchecked cast that relies on the Callable's own type parameter.
        return (T) result[0];
    }

    public <T> T getBean(Class<T> cls) {
        return app.getBean(cls);
    }

    @Nullable
    public <T> T getBeanOrNull(Class<T> cls) {
        return app.getBeanOrNull(cls);
    }
}
