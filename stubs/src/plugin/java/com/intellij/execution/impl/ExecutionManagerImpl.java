// Stand-in for IntelliJ's com.intellij.execution.impl.ExecutionManagerImpl (not in kotlin-compiler):
// restarting a configuration stops the given process, runs the configuration's enabled before-run
// tasks, off the event thread, through their providers (a failed one stops the launch) and hands the run to the first runner
// plugin.xml declares that can run it; stopProcess stops a shown run's process.
package com.intellij.execution.impl;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the before-run tasks on a daemon thread and then hands the run to the first matching runner
 * on the event thread.
 */
public class ExecutionManagerImpl extends ExecutionManager {
    private static final Logger LOG = Logger.getInstance(ExecutionManagerImpl.class);

    private final Project project;

    public ExecutionManagerImpl(@NotNull Project project) {
        this.project = project;
    }

    /**
     * Unlike IntelliJ, a second stop of a still-terminating killable process never force-kills it
     * here; destroyProcess and detachProcess just ignore a handler that is already terminating.
     */
    public static void stopProcess(@Nullable RunContentDescriptor descriptor) {
        ProcessHandler handler = descriptor == null ? null : descriptor.getProcessHandler();
        if (handler == null || handler.isProcessTerminated()) {
            return;
        }
        if (handler.detachIsDefault()) {
            handler.detachProcess();
        } else {
            handler.destroyProcess();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void restartRunProfile(@NotNull Project project, @NotNull Executor executor, @NotNull ExecutionTarget target,
                                  @Nullable RunnerAndConfigurationSettings configuration,
                                  @Nullable ProcessHandler processHandler) {
        // IntelliJ waits for the old process to end before it starts the new run; this stub only
        // asks it to stop, so the new run's before-run tasks may begin while the old process is
        // still ending.
        if (processHandler != null && !processHandler.isProcessTerminated()) {
            processHandler.destroyProcess();
        }
        if (configuration == null) {
            return;
        }
        RunConfiguration profile = configuration.getConfiguration();
        ProgramRunner runner = findRunner(executor.getId(), profile);
        if (runner == null) {
            LOG.warn("No runner for " + profile.getName() + " with " + executor.getId());
            return;
        }
        ExecutionEnvironment environment = new ExecutionEnvironment(executor, runner, configuration, project);
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;
        Thread launch = new Thread(() -> {
            for (BeforeRunTask<?> task : profile.getBeforeRunTasks()) {
                if (!task.isEnabled()) {
                    continue;
                }
                BeforeRunTaskProvider provider = BeforeRunTaskProvider.getProvider(project, task.getProviderId());
                if (provider != null && !provider.executeTask(context, profile, environment, task)) {
                    return;
                }
            }
            ApplicationManager.getApplication().invokeLater(() -> runner.execute(environment));
        }, "Before launch: " + profile.getName());
        launch.setDaemon(true);
        launch.start();
    }

    @Nullable
    private static ProgramRunner findRunner(String executorId, RunConfiguration profile) {
        ExtensionsArea area = ApplicationManager.getApplication().getExtensionArea();
        String name = ProgramRunner.PROGRAM_RUNNER_EP.getName();
        if (!area.hasExtensionPoint(name)) {
            return null;
        }
        for (Object runner : area.getExtensionPoint(name).getExtensionList()) {
            if (((ProgramRunner) runner).canRun(executorId, profile)) {
                return (ProgramRunner) runner;
            }
        }
        return null;
    }
}
