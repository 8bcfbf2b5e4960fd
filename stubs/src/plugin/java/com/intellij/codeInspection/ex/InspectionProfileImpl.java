// Stand-in for IntelliJ's com.intellij.codeInspection.ex.InspectionProfileImpl (not in kotlin-compiler): the inspection profile; the host registers no tools, and the ones switched off are remembered.
package com.intellij.codeInspection.ex;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InspectionProfileImpl {
    private final Set<String> disabledTools = ConcurrentHashMap.newKeySet();

    /** The tools registered under the name; none are. */
    @Nullable
    public Object getToolsOrNull(@NotNull String name, @Nullable Project project) {
        return null;
    }

    public void disableToolByDefault(@NotNull Collection<String> toolShortNames, @Nullable Project project) {
        disabledTools.addAll(toolShortNames);
    }

    public boolean isToolEnabledByDefault(@NotNull String toolShortName) {
        return !disabledTools.contains(toolShortName);
    }
}
