// Stand-in for IntelliJ's com.intellij.execution.process.ProcessEvent (not in kotlin-compiler): what
// a ProcessHandler hands its listeners, the handler, the text and the exit code.
package com.intellij.execution.process;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

public class ProcessEvent extends EventObject {
    private final String text;
    private final int exitCode;

    public ProcessEvent(@NotNull ProcessHandler source, String text, int exitCode) {
        super(source);
        this.text = text;
        this.exitCode = exitCode;
    }

    @NotNull
    public ProcessHandler getProcessHandler() {
        return (ProcessHandler) getSource();
    }

    public String getText() {
        return text;
    }

    public int getExitCode() {
        return exitCode;
    }
}
