// Stand-in for IntelliJ's com.intellij.execution.ui.ConsoleView (not in kotlin-compiler): a console
// that shows the output of the process it is attached to.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public interface ConsoleView extends ExecutionConsole {
    void attachToProcess(ProcessHandler processHandler);
}
