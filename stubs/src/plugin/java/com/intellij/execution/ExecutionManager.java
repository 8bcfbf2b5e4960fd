// Stand-in for IntelliJ's com.intellij.execution.ExecutionManager (not in kotlin-compiler): the
// project's service if the host registers one, else the project's own ExecutionManagerImpl;
// restartRunProfile stops the given process and starts the configuration anew.
package com.intellij.execution;

import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ExecutionManager {
    private static final Key<ExecutionManager> INSTANCE = Key.create("ExecutionManager");

    public static ExecutionManager getInstance(@NotNull Project project) {
        ExecutionManager manager = ServiceManager.getService(project, ExecutionManager.class);
        if (manager == null) {
            synchronized (INSTANCE) {
                manager = project.getUserData(INSTANCE);
                if (manager == null) {
                    manager = new ExecutionManagerImpl(project);
                    project.putUserData(INSTANCE, manager);
                }
            }
        }
        return manager;
    }

    public abstract void restartRunProfile(@NotNull Project project, @NotNull Executor executor,
                                           @NotNull ExecutionTarget target,
                                           @Nullable RunnerAndConfigurationSettings configuration,
                                           @Nullable ProcessHandler processHandler);
}
