// Stand-in for IntelliJ's com.intellij.execution.executors.DefaultDebugExecutor (not in
// kotlin-compiler): the Debug executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

import org.jetbrains.annotations.NotNull;

public class DefaultDebugExecutor extends Executor {
    public static final String EXECUTOR_ID = "Debug";
    private static final DefaultDebugExecutor INSTANCE = new DefaultDebugExecutor();

    @NotNull
    public static Executor getDebugExecutorInstance() {
        // Fixed instance of its own; the IDE asks its executor registry.
        return INSTANCE;
    }

    @NotNull
    @Override
    public String getId() {
        return EXECUTOR_ID;
    }
}
