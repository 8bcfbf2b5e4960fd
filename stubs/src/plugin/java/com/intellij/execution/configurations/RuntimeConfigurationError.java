// Stand-in for IntelliJ's com.intellij.execution.configurations.RuntimeConfigurationError (not in
// kotlin-compiler): a check problem that blocks the run, with an optional quick fix.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.Nullable;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
    public RuntimeConfigurationError(String message) {
        super(message);
    }

    public RuntimeConfigurationError(String message, @Nullable Runnable quickFix) {
        super(message, quickFix);
    }
}
