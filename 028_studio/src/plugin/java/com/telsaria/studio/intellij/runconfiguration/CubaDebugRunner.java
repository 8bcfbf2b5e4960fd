/*
 * Debug runner for CubaRunConfiguration. When the state is a CubaRunProfileState, it attaches the
 * IDE debugger over a socket to localhost, at the Tomcat debug port that StudioProject reports for
 * the current project. Any other state takes the superclass path.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaDebugRunner extends GenericDebuggerRunner {
    @NotNull
    @Override
    public String getRunnerId() {
        return "cubaDebugRunnerId";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        // Both checks must hold, so Run requests and other configuration types are left to other
        // runners.
        return profile instanceof CubaRunConfiguration && executorId.equals(DefaultDebugExecutor.EXECUTOR_ID);
    }

    @Override
    @Nullable
    protected RunContentDescriptor createContentDescriptor(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) {
        if (state instanceof CubaRunConfiguration.CubaRunProfileState) {
            String debugPort = StudioProject.getInstance(environment.getProject()).getTomcatDebugPort();
            // Socket transport in non-server mode: the debugger connects out to a JVM that is
            // already listening on that port rather than waiting for one to connect.
            final RemoteConnection connection = new RemoteConnection(true, "localhost", debugPort, false);

            return attachVirtualMachine(state, environment, connection, 2000);
        } else {
            return super.createContentDescriptor(state, environment);
        }
    }
}
