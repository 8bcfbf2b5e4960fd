// Stand-in for IntelliJ's com.intellij.diagnostic.logging.LogFilter (not in kotlin-compiler): a named filter of a log console's lines.
package com.intellij.diagnostic.logging;

import org.jetbrains.annotations.NotNull;

public abstract class LogFilter {
    private final String name;

    protected LogFilter(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public abstract boolean isAcceptable(@NotNull String line);
}
