// Stand-in for IntelliJ's com.intellij.openapi.util.ValueKey (not in kotlin-compiler): a typed key with a name, which the callers implement.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public interface ValueKey<T> {
    @NotNull
    String getName();
}
