package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.pm.ProjectControl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of the application's run, read from the project's run content descriptors: the run of the
 * "CUBA Application" configuration that StartAction launches.
 */
public class CubaRunConfigurationHelper {
    private static final String CONFIGURATION_NAME = "CUBA Application";

    private CubaRunConfigurationHelper() {
    }

    /**
     * The last shown run of the CUBA configuration, whatever its state; null when it was never run.
     */
    @Nullable
    public static RunContentDescriptor getRunContentDescriptor(@NotNull Project project) {
        RunContentDescriptor result = null;
        for (RunContentDescriptor descriptor : RunContentManager.getInstance(project).getAllDescriptors()) {
            if (CONFIGURATION_NAME.equals(descriptor.getDisplayName())) {
                result = descriptor;
            }
        }
        return result;
    }

    /**
     * The run's process is alive, but the application does not answer yet.
     */
    public static boolean isStarting(@NotNull Project project) {
        return isRunning(project) && !ProjectControl.getInstance(project).isRunning();
    }

    /**
     * The run's process is alive and not being stopped.
     */
    public static boolean isRunning(@NotNull Project project) {
        ProcessHandler handler = getProcessHandler(project);
        return handler != null && !handler.isProcessTerminated() && !handler.isProcessTerminating();
    }

    /**
     * The run's process is being stopped and has not ended yet.
     */
    public static boolean isStopping(@NotNull Project project) {
        ProcessHandler handler = getProcessHandler(project);
        return handler != null && handler.isProcessTerminating();
    }

    /**
     * The run, when its process is alive and not being stopped already; otherwise null.
     */
    @Nullable
    public static RunContentDescriptor getStoppableDescriptor(@NotNull Project project) {
        return isRunning(project) ? getRunContentDescriptor(project) : null;
    }

    @Nullable
    private static ProcessHandler getProcessHandler(@NotNull Project project) {
        RunContentDescriptor descriptor = getRunContentDescriptor(project);
        return descriptor == null ? null : descriptor.getProcessHandler();
    }
}
