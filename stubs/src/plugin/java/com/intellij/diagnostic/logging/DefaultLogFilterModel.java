// Stand-in for IntelliJ's com.intellij.diagnostic.logging.DefaultLogFilterModel (not in
// kotlin-compiler): a project's log filter model; the host predefines no filters, and a line is shown
// when no filter is selected or the selected one accepts it.
package com.intellij.diagnostic.logging;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DefaultLogFilterModel extends LogFilterModel {
    private final Project project;
    private final List<LogFilter> filters = new ArrayList<>();
    private LogFilter selected;

    public DefaultLogFilterModel(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    @Override
    public List<LogFilter> getLogFilters() {
        return filters;
    }

    @Override
    public void selectFilter(@NotNull LogFilter filter) {
        selected = filter;
    }

    @Override
    public boolean isApplicable(@NotNull String line) {
        return selected == null || selected.isAcceptable(line);
    }
}
