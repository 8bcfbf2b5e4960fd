// Stand-in for IntelliJ's com.intellij.execution.configurations.LogFileOptions (not in
// kotlin-compiler): a log file shown for a run, its name, path and whether it is enabled.
package com.intellij.execution.configurations;

public class LogFileOptions {
    private final String name;
    private final String pathPattern;
    private final boolean enabled;

    public LogFileOptions(String name, String pathPattern, boolean enabled) {
        this.name = name;
        this.pathPattern = pathPattern;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getPathPattern() {
        return pathPattern;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
