// Stand-in for IntelliJ's com.intellij.execution.configurations.RunProfile (not in kotlin-compiler):
// something that can be run; it hands out the state that starts it.
package com.intellij.execution.configurations;

import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunProfile {
    @Nullable
    RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment);

    String getName();

    @Nullable
    Icon getIcon();
}
