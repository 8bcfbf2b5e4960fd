// Stand-in for IntelliJ's com.intellij.execution.configurations.PredefinedLogFile (not in
// kotlin-compiler): a log file a run configuration names by id, enabled or not.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public class PredefinedLogFile {
    private final String id;
    private final boolean enabled;

    public PredefinedLogFile(@NotNull String id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
