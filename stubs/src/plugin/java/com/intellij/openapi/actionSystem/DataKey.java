// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DataKey (IDE platform, not in
// kotlin-compiler): a typed name for a data context entry, as CommonDataKeys and DataKeys use it.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataKey<T> {
    private final String name;

    private DataKey(@NotNull String name) {
        this.name = name;
    }

    public static <T> DataKey<T> create(@NotNull String name) {
        return new DataKey<>(name);
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean is(String dataId) {
        return name.equals(dataId);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public T getData(@NotNull DataContext dataContext) {
        return (T) dataContext.getData(name);
    }
}
