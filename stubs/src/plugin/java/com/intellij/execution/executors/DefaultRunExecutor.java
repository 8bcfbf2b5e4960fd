// Stand-in for IntelliJ's com.intellij.execution.executors.DefaultRunExecutor (not in kotlin-compiler):
// the plain Run executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

import org.jetbrains.annotations.NotNull;

public class DefaultRunExecutor extends Executor {
    public static final String EXECUTOR_ID = "Run";
    private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

    @NotNull
    public static Executor getRunExecutorInstance() {
        // Fixed instance of its own; the IDE asks its executor registry.
        return INSTANCE;
    }

    @NotNull
    @Override
    public String getId() {
        return EXECUTOR_ID;
    }
}
