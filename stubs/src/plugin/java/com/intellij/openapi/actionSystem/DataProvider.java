// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DataProvider (not in kotlin-compiler): a component's answer to a data context's question (DataManager.registerDataProvider).
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface DataProvider {
    @Nullable
    Object getData(@NotNull String dataId);
}
