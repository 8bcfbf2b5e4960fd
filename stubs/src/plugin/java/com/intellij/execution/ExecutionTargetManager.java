// Stand-in for IntelliJ's com.intellij.execution.ExecutionTargetManager (not in kotlin-compiler): the
// active target is the local machine, the only one the host has.
package com.intellij.execution;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ExecutionTargetManager {
    private static final ExecutionTarget LOCAL = new ExecutionTarget() {
        @NotNull
        @Override
        public String getId() {
            return "local";
        }
    };

    private ExecutionTargetManager() {
    }

    @NotNull
    public static ExecutionTarget getActiveTarget(@NotNull Project project) {
        return LOCAL;
    }
}
