// Stand-in for IntelliJ's com.intellij.execution.configurations.RunProfileState (not in
// kotlin-compiler): the prepared run of a profile; execute starts it.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunProfileState {
    @Nullable
    ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner);
}
