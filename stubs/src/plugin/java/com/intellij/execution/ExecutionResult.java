// Stand-in for IntelliJ's com.intellij.execution.ExecutionResult (not in kotlin-compiler): what a
// started run profile state hands back, its console and its process.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public interface ExecutionResult {
    ExecutionConsole getExecutionConsole();

    ProcessHandler getProcessHandler();
}
