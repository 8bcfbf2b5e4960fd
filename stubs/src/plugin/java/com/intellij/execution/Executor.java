// Stand-in for IntelliJ's com.intellij.execution.Executor (not in kotlin-compiler): a way to run a
// configuration (run, debug), known by its id.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public abstract class Executor {
    @NotNull
    public abstract String getId();
}
