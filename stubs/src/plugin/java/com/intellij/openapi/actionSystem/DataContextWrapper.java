// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DataContextWrapper (not in kotlin-compiler): a data context that answers from the one it wraps; callers override getData to add their own answers.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataContextWrapper implements DataContext {
    private final DataContext delegate;

    public DataContextWrapper(@NotNull DataContext delegate) {
        this.delegate = delegate;
    }

    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        return delegate.getData(dataId);
    }
}
