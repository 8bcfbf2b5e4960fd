/*
 * Run-only program runner: it accepts a request only when the executor is the default Run executor
 * and the profile is a CubaRunConfiguration, leaving Debug to CubaDebugRunner.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.DefaultProgramRunner;

import org.jetbrains.annotations.NotNull;

public class CubaProgramRunner extends DefaultProgramRunner {
    @NotNull
    @Override
    public String getRunnerId() {
        return "cubaRunnerId";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        return executorId.equals(DefaultRunExecutor.EXECUTOR_ID) && profile instanceof CubaRunConfiguration;
    }
}
