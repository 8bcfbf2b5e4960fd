// Stands in for Disposer.isDisposed(Disposable), which the IDE's Disposer has and the core's in
// kotlin-compiler lacks: registering a child under a disposed parent throws, which tells the same.
package com.telsaria.studio.host;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.IncorrectOperationException;

public final class HostDisposer {
    private HostDisposer() {
    }

    public static boolean isDisposed(Disposable disposable) {
        Disposable probe = Disposer.newDisposable();
        try {
            Disposer.register(disposable, probe);
            return false;
        } catch (IncorrectOperationException e) {
            return true;
        } finally {
            Disposer.dispose(probe);
        }
    }
}
