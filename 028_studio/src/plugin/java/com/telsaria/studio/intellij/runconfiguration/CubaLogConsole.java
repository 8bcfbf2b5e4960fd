/*
 * Log console for Tomcat output that has no log reader of its own: text arrives only through the
 * TomcatProcessFacade listener callbacks. When its stop-tracking listener is attached to a
 * CubaProcessHandler, it also registers itself as that handler's log listener, and that
 * registration is what routes pushed lines into writeToConsole. The filter model starts on the
 * "infos" filter when one by that name exists.
 */
package com.telsaria.studio.intellij.runconfiguration;

import com.telsaria.studio.intellij.runconfiguration.process.CubaProcessHandler;
import com.telsaria.studio.intellij.runconfiguration.process.TomcatProcessFacade;
import com.intellij.diagnostic.logging.DefaultLogFilterModel;
import com.intellij.diagnostic.logging.LogConsoleBase;
import com.intellij.diagnostic.logging.LogFilter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CubaLogConsole extends LogConsoleBase implements TomcatProcessFacade.LogListener {

    public CubaLogConsole(@NotNull Project project, String title) {
        // No log reader is given; lines are pushed in through onAppend instead.
        super(project, null, title, false, getLogFilterModel(project), GlobalSearchScope.allScope(project));
    }

    @NotNull
    private static DefaultLogFilterModel getLogFilterModel(@NotNull Project project) {
        DefaultLogFilterModel logFilterModel = new DefaultLogFilterModel(project);
        List<LogFilter> logFilters = logFilterModel.getLogFilters();
        logFilters.stream()
                .filter(filter -> filter.getName().equals("infos"))
                .findFirst()
                .ifPresent(logFilterModel::selectFilter);
        return logFilterModel;
    }

    @Override
    public void attachStopLogConsoleTrackingListener(ProcessHandler process) {
        super.attachStopLogConsoleTrackingListener(process);
        if (process instanceof CubaProcessHandler) {
            ((CubaProcessHandler) process).setLogListener(this);
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onAppend(String line) {
        writeToConsole(line + '\n', ProcessOutputTypes.STDOUT);
    }

    @Override
    public void onInitialized() {
        // The facade's debugger-ready signal; the line that tells it is already shown.
    }

    /**
     * Writes error lines with the same STDOUT type as onAppend, so in this console they look the
     * same as normal lines.
     */
    public void onErrLine(String line) {
        writeToConsole(line + '\n', ProcessOutputTypes.STDOUT);
    }
}
