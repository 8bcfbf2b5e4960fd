// Stand-in for IntelliJ's com.intellij.execution.runners.ProgramRunner (not in kotlin-compiler): runs
// a profile with an executor; the runners are declared in plugin.xml under PROGRAM_RUNNER_EP.
package com.intellij.execution.runners;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

public interface ProgramRunner {
    ExtensionPointName<ProgramRunner> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

    @NotNull
    String getRunnerId();

    boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);

    void execute(@NotNull ExecutionEnvironment environment);
}
