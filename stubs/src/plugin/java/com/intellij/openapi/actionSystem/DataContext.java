// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DataContext (IDE platform, not in
// kotlin-compiler): only getData, the one method its callers implement (as a lambda) and read, and its
// typed form getData(DataKey).
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataContext {
    @Nullable
    Object getData(@NotNull String dataId);

    @Nullable
    default <T> T getData(@NotNull DataKey<T> key) {
        return key.getData(this);
    }
}
