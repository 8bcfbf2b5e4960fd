// Stand-in for IntelliJ's com.intellij.execution.DefaultExecutionResult (not in kotlin-compiler): holds
// the console and the process handler the code gives it.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public class DefaultExecutionResult implements ExecutionResult {
    private final ExecutionConsole console;
    private final ProcessHandler processHandler;

    public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler) {
        this.console = console;
        this.processHandler = processHandler;
    }

    @Override
    public ExecutionConsole getExecutionConsole() {
        return console;
    }

    @Override
    public ProcessHandler getProcessHandler() {
        return processHandler;
    }
}
