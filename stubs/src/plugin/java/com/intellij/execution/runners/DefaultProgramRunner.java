// Stand-in for IntelliJ's com.intellij.execution.runners.DefaultProgramRunner (not in
// kotlin-compiler): gets the profile's state, executes it, starts its process and shows the run in
// the project's RunContentManager.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the process before the run is shown, where IntelliJ shows the content first and only then
 * notifies the start.
 */
public abstract class DefaultProgramRunner implements ProgramRunner {
    @Override
    public void execute(@NotNull ExecutionEnvironment environment) {
        RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
        if (state == null) {
            return;
        }
        ExecutionResult result = state.execute(environment.getExecutor(), this);
        if (result != null && result.getProcessHandler() != null) {
            result.getProcessHandler().startNotify();
        }
        if (result != null) {
            RunContentManager.getInstance(environment.getProject()).showRunContent(environment.getExecutor(),
                    new RunContentDescriptor(result.getExecutionConsole(), result.getProcessHandler(),
                            result.getExecutionConsole() == null ? null : result.getExecutionConsole().getComponent(),
                            environment.getRunProfile().getName()));
        }
    }
}
