// Stand-in for IntelliJ's com.intellij.execution.runners.ExecutionEnvironment (not in kotlin-compiler):
// one run of a configuration: the project, the executor, the runner and the profile.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecutionEnvironment {
    private final Executor executor;
    private final ProgramRunner runner;
    private final RunnerAndConfigurationSettings settings;
    private final Project project;

    public ExecutionEnvironment(@NotNull Executor executor, @NotNull ProgramRunner runner,
                                @NotNull RunnerAndConfigurationSettings settings, @NotNull Project project) {
        this.executor = executor;
        this.runner = runner;
        this.settings = settings;
        this.project = project;
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    @NotNull
    public RunProfile getRunProfile() {
        return settings.getConfiguration();
    }

    @NotNull
    public Executor getExecutor() {
        return executor;
    }

    @NotNull
    public ProgramRunner getRunner() {
        return runner;
    }

    /**
     * Never null here, since the constructor demands settings; IntelliJ allows an environment
     * built from a bare profile, which gives null.
     */
    @Nullable
    public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
        return settings;
    }
}
