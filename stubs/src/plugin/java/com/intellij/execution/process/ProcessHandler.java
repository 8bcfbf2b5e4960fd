// Stand-in for IntelliJ's com.intellij.execution.process.ProcessHandler (IDE platform, not in kotlin-compiler): a running process (borrowed minimal: only the type LogConsoleBase names).
package com.intellij.execution.process;

public abstract class ProcessHandler {
}
