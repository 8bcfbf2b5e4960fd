// Stand-in for IntelliJ's com.intellij.debugger.impl.GenericDebuggerRunner (not in kotlin-compiler):
// runs a profile with the Debug executor; the state is executed, its process started and the run shown
// in the project's RunContentManager. The IDE's
// debugger, which would attach to the remote connection, is not in the host.
package com.intellij.debugger.impl;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericDebuggerRunner implements ProgramRunner {
    @NotNull
    @Override
    public String getRunnerId() {
        return DefaultDebugExecutor.EXECUTOR_ID;
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId);
    }

    @Override
    public void execute(@NotNull ExecutionEnvironment environment) {
        RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
        if (state != null) {
            RunContentDescriptor descriptor = createContentDescriptor(state, environment);
            if (descriptor != null) {
                RunContentManager.getInstance(environment.getProject()).showRunContent(environment.getExecutor(), descriptor);
            }
        }
    }

    @Nullable
    protected RunContentDescriptor createContentDescriptor(@NotNull RunProfileState state,
                                                           @NotNull ExecutionEnvironment environment) {
        ExecutionResult result = state.execute(environment.getExecutor(), this);
        if (result == null) {
            return null;
        }
        if (result.getProcessHandler() != null) {
            result.getProcessHandler().startNotify();
        }
        return new RunContentDescriptor(result.getExecutionConsole(), result.getProcessHandler(),
                result.getExecutionConsole() == null ? null : result.getExecutionConsole().getComponent(),
                environment.getRunProfile().getName());
    }

    @Nullable
    protected RunContentDescriptor attachVirtualMachine(RunProfileState state, @NotNull ExecutionEnvironment environment,
                                                        RemoteConnection remoteConnection, long pollTimeout) {
        // The remote connection and poll timeout are ignored here and the state is just executed,
        // where IntelliJ's runner attaches its debugger to the VM through that connection.
        return createContentDescriptor(state, environment);
    }
}
