// Stand-in for IntelliJ's com.intellij.execution.ExecutionTarget (not in kotlin-compiler): where a
// configuration runs; the host has one, the local machine.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public abstract class ExecutionTarget {
    @NotNull
    public abstract String getId();
}
