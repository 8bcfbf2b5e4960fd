// Stand-in for IntelliJ's com.intellij.execution.ui.RunContentDescriptor (not in kotlin-compiler): a
// shown run, its console, its process and its name.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike IntelliJ's descriptor, this one is not Disposable, so nothing releases its console when a
 * run is replaced.
 */
public class RunContentDescriptor {
    private final ExecutionConsole executionConsole;
    private final ProcessHandler processHandler;
    private final JComponent component;
    private final String displayName;

    public RunContentDescriptor(@Nullable ExecutionConsole executionConsole, @Nullable ProcessHandler processHandler,
                                JComponent component, String displayName) {
        this.executionConsole = executionConsole;
        this.processHandler = processHandler;
        this.component = component;
        this.displayName = displayName;
    }

    @Nullable
    public ExecutionConsole getExecutionConsole() {
        return executionConsole;
    }

    @Nullable
    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }
}
