// Stand-in for IntelliJ's com.intellij.execution.configurations.RuntimeConfigurationException (not in
// kotlin-compiler): a problem a run configuration's check reports, with an optional quick fix.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.ConfigurationException;

import org.jetbrains.annotations.Nullable;

public class RuntimeConfigurationException extends ConfigurationException {
    private final Runnable quickFix;

    public RuntimeConfigurationException(String message) {
        this(message, null);
    }

    public RuntimeConfigurationException(String message, @Nullable Runnable quickFix) {
        super(message, "Run Configuration Error");
        this.quickFix = quickFix;
    }

    @Nullable
    public Runnable getQuickFix() {
        return quickFix;
    }
}
