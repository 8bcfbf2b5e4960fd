// Stand-in for IntelliJ's com.intellij.diagnostic.logging.LogFilterModel (not in kotlin-compiler): the filters of a log console and the selected ones, which decide the lines it shows.
package com.intellij.diagnostic.logging;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class LogFilterModel {
    @NotNull
    public abstract List<LogFilter> getLogFilters();

    public abstract void selectFilter(@NotNull LogFilter filter);

    public abstract boolean isApplicable(@NotNull String line);
}
