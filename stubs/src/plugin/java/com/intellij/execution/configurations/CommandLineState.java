// Stand-in for IntelliJ's com.intellij.execution.configurations.CommandLineState (not in
// kotlin-compiler): execute starts the process the subclass's startProcess builds and attaches a
// console to it.
package com.intellij.execution.configurations;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;

import org.jetbrains.annotations.NotNull;

public abstract class CommandLineState implements RunProfileState {
    private final ExecutionEnvironment environment;

    protected CommandLineState(ExecutionEnvironment environment) {
        this.environment = environment;
    }

    public ExecutionEnvironment getEnvironment() {
        return environment;
    }

    @NotNull
    protected abstract ProcessHandler startProcess();

    @NotNull
    @Override
    public ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner runner) {
        ProcessHandler processHandler = startProcess();
        // Always a new ConsoleViewImpl, unlike the IDE's CommandLineState, which uses the
        // overridable createConsole and adds actions to the result.
        ConsoleView console = new ConsoleViewImpl(environment.getProject(), false);
        console.attachToProcess(processHandler);
        return new DefaultExecutionResult(console, processHandler);
    }
}
