// Stand-in for IntelliJ's com.intellij.codeInspection.QuickFix (not in kotlin-compiler): a named fix that the code applies to a problem's descriptor.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface QuickFix<D extends CommonProblemDescriptor> {
    @NotNull
    default String getName() {
        return getFamilyName();
    }

    @NotNull
    String getFamilyName();

    void applyFix(@NotNull Project project, @NotNull D descriptor);
}
